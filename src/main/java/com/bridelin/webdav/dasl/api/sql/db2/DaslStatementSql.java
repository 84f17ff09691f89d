package com.bridelin.webdav.dasl.api.sql.db2;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Vector;

/**
 * DB2 variant of the DASL search SQL builder.
 */
public class DaslStatementSql extends com.bridelin.webdav.dasl.api.sql.DaslStatementSql
{

  /**
   * Returns a new DB2 builder on each call, so callers never share builder state.
   */
  public com.bridelin.webdav.dasl.api.sql.DaslStatementSql getNewInstance()
  {
    return new DaslStatementSql();
  }

  /**
   * Restricts the results to the entries of the temp table for this query, either by
   * joining the temp table or by a temp table sub query.
   */
  public void buildContainsSql(boolean p_canUseJoin, StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, int p_queryID, String p_tempTableName)
  {
    if (p_canUseJoin)
    {
      // The alias carries the query ID so that several contains conditions in one statement get
      // distinct aliases.
      String l_tempAlias = "XTEMP"+p_queryID;
      p_from.append(", "+p_tempTableName+" "+l_tempAlias+" ");
      p_where.append("(XU.FULL_PATH = "+l_tempAlias+".FULL_PATH ");
      p_where.append("AND XU.VIRTUAL_SERVER = "+l_tempAlias+".VIRTUAL_SERVER AND "+l_tempAlias+".QUERY_ID = ?) ");
      // The bind must be added right after its "?" is appended, so p_whereBinds keeps the order of
      // placeholders in p_where.
      p_whereBinds.addElement(new Integer(p_queryID));
    }
      else
    {
      // This branch adds nothing to p_from; the temp table is only referenced inside the sub
      // query.
      p_where.append("XU.FILE_ID IN (SELECT FILE_ID FROM XYF_URLS XU2, "+p_tempTableName+" XTEMP WHERE XU2.FULL_PATH = XTEMP.FULL_PATH ");
      p_where.append("AND XU2.VIRTUAL_SERVER = XTEMP.VIRTUAL_SERVER AND XTEMP.QUERY_ID = ? ) ");
      p_whereBinds.addElement(new Integer(p_queryID));
     }
  }


  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/dasl/api/sql/db2/DaslStatementSql.java,v 41.5 2004/06/27 22:24:12 asmith Exp $");
}
