/*
 * Adds a domain row to XY_LDAP_DOMAINS in one conditional INSERT ... SELECT statement. The
 * existence test and the insert run as a single statement, so there is no separate read before the
 * write. When a domain with the same name already exists, nothing is inserted and no error is
 * raised. The only failure path is an SQLException, which is wrapped in an InternalException.
 */
package com.bridelin.storageServer.directoryService.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DomainSql extends com.bridelin.storageServer.directoryService.sql.DomainSql
{

    public static String m_className= "com.bridelin.custom.dirservice.sql.DomainSql";


    ///////////////////////////////////////////////////////////////////////
    //
    //  Insertion Operations
    //
    ///////////////////////////////////////////////////////////////////////


    /**
     * DB2 specific implementation of insertDomainInDB;
     * inserts the domain only if no domain with that name exists yet
     * throws InternalException
     * @param p_dbConn
     * @param p_name
     * @param p_desc
     * @param p_DN
     * @param p_type
     */
    public void insertDomainInDB(JDBCConnection p_dbConn, String p_name, String p_desc, String p_DN, String p_type) throws InternalException
    {
        PreparedStatement l_stmt= null;
        try
        {
            try
            {
                // The values are selected from BRIDELIN_DUAL, and the NOT EXISTS filter removes
                // that row when the name is taken, so the insert then affects zero rows.
                String l_sql= "INSERT INTO XY_LDAP_DOMAINS (DOMAIN_NAME, DOMAIN_DESC, DN, "
                            + " DN_TYPE_FLAG) SELECT ?||'', ?||'', ?||'', ?||'' FROM BRIDELIN_DUAL"
                            + " WHERE NOT EXISTS (SELECT DOMAIN_NAME FROM XY_LDAP_DOMAINS "
                            + " WHERE DOMAIN_NAME = ? )";

                l_stmt= p_dbConn.prepareStatement(l_sql);
                l_stmt.setString(1, p_name);
                l_stmt.setString(2, p_desc);
                l_stmt.setString(3, p_DN);
                l_stmt.setString(4, p_type);
                // p_name is bound twice: at position 1 as the inserted value and at position 5 for
                // the existence check. The two must stay equal.
                l_stmt.setString(5, p_name);
                l_stmt.executeUpdate();
            }
            finally
            {
                // The inner finally closes the statement whether the update succeeded or failed. A
                // failure while closing also lands in the outer catch.
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt= null;
                }
            }
        }
        catch (SQLException l_sqlEx)
        {
            // Any SQLException from prepare, bind, execute or close is rethrown wrapped, with this
            // location tag.
            throw new InternalException("DomainSql:124",l_sqlEx);
        }
    }


    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/directoryService/sql/db2/DomainSql.java,v 42.0 2003/12/05 01:58:30 tpike Exp $");


}
