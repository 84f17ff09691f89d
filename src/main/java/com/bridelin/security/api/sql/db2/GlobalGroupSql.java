package com.bridelin.security.api.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.WFSSecurityException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * DB2 Sql for Global Groups.
 */
public class GlobalGroupSql extends com.bridelin.security.api.sql.GlobalGroupSql
{
 
 /**
  * This method will try to insert the passed in values into the IDG_GROUP_MEMBERS
  * table only if these values don't aready exist in the table. If the table already
  * has all these values, then no insert will happen and this method will 
  * throw a DuplicatePrincipalException.
  *
  * @param p_dbcon JDBConnection to use for this operation.
  * @param p_groupPrincipalID Group id to add member too.
  * @param p_memberPrincipalID Member id to add to the group.
  * @param p_creator Creator / inserter into table.
  * @param p_creationDate The time this entry was created.
  * @exception DuplicatePrincipalException
  * @exception WFSSecurityException
  */
 public void addMember(JDBCConnection p_dbcon,
                       String p_groupPrincipalID,
                       String p_memberPrincipalID,
                       String p_creator,
                       Timestamp p_creationDate)
   throws DuplicatePrincipalException,
          WFSSecurityException
 {
  PreparedStatement l_stmt = null;
  try
  {
   // One statement both checks and inserts; the NOT EXISTS guard inserts nothing when the group
   // already has this member. The ||'' and CAST give each select-list parameter marker a data
   // type, which DB2 requires there, and leave the values unchanged.
   String l_sql = 
     "INSERT INTO IDG_GROUP_MEMBERS (GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, CREATED_BY, CREATION_DATE) " +
     "SELECT ?||'', ?||'', ?||'', CAST(? AS TIMESTAMP) " + 
     "FROM BRIDELIN_DUAL " +
     "WHERE NOT EXISTS (SELECT 1 FROM IDG_GROUP_MEMBERS " +
     "                  WHERE GROUP_PRINCIPAL_ID = ? " +
     "                  AND MEMBER_PRINCIPAL_ID = ?) ";
            
   l_stmt = p_dbcon.prepareStatement(l_sql);

   ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_groupPrincipalID);
   ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_memberPrincipalID);
   ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_creator);
   l_stmt.setTimestamp(4, p_creationDate);
   ((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_groupPrincipalID);
   ((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_memberPrincipalID);
   
   //if l_count is not 1 this means we didn't insert the row into the DB
   //which means that this member already exists in this group.
   int l_count = l_stmt.executeUpdate();
   // Any update count other than 1 is treated as a duplicate, and nothing is committed on that
   // path.
   if(l_count != 1)
    throw new DuplicatePrincipalException(p_memberPrincipalID,
      "GlobalGroupSql:240 Attempting to add duplicate member to group "+p_groupPrincipalID);
   
   // Reached only after exactly one row was inserted. Any SQLException skips the commit and is
   // wrapped in WFSSecurityException.
   p_dbcon.commit();
  }
  catch(SQLException l_sqe)
  {
   throw new WFSSecurityException("GlobalGroupSql:324", l_sqe);
  }
  finally{ jdbcCleanup(p_dbcon, l_stmt, null); }
 }


 /**
  * Inserts a new IDG_GLOBAL_GROUPS row if there isn't already a row with the same PRINCIPAL_ID.
  * 
  * @param p_dbcon JDBCConnection to use
  * @param p_principalID Group principal id
  * @param p_name The globalgroup name: Managers.
  * @param p_serverID The virtualserver id associated with these groups.
  * @param p_description The globalgroup's description.
  * @param p_creator Creator / inserter into table.
  * @param p_creationDate The time this entry was created.
  * @exception DuplicatePrincipalException
  * @exception WFSSecurityException
  */
 public void create(JDBCConnection p_dbcon,
                    String p_principalID,
                    String p_name,
                    int p_serverID,
                    String p_description, 
                    String p_creator,
                    Timestamp p_creationDate)
   throws DuplicatePrincipalException, WFSSecurityException
 {
  PreparedStatement l_stmt = null;
  try
  {
   // The same guarded insert as addMember, keyed only on PRINCIPAL_ID, so a group with an existing
   // name or server is still inserted. ?+0 gives the server id marker a numeric type.
   String l_sql =
     "INSERT INTO IDG_GLOBAL_GROUPS (PRINCIPAL_ID, GROUP_NAME, VIRTUAL_SERVER, DESCRIPTION, CREATION_DATE, CREATED_BY) " +
     "SELECT ?||'', ?||'', ?+0, ?||'', CAST(? AS TIMESTAMP), ?||'' " +
     "FROM BRIDELIN_DUAL " +
     "WHERE NOT EXISTS (SELECT 1 FROM IDG_GLOBAL_GROUPS " + 
     "                  WHERE PRINCIPAL_ID = ?)";

   l_stmt = p_dbcon.prepareStatement(l_sql);
  
   ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
   l_stmt.setString(2, p_name);
   l_stmt.setInt(3, p_serverID);
   l_stmt.setString(4, p_description);
   l_stmt.setTimestamp(5, p_creationDate);
   ((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_creator);
   ((JDBCPreparedStatement)l_stmt).setUTF8String(7, p_principalID);
  
   int l_count = l_stmt.executeUpdate();
   // A count of 0 means a group with this principal id already exists; the exception carries that
   // id.
   if(l_count != 1)
    throw new DuplicatePrincipalException(p_principalID,"GlobalGroupSql:60");

   p_dbcon.commit();
  }
  catch(SQLException l_sqe)
  {
   throw new WFSSecurityException("GlobalGroupSql:79", l_sqe);
  }
  finally
  {
   jdbcCleanup(p_dbcon, l_stmt, null);
  }
 }

 /**
  * Deletes IDG_GROUP_MEMBERS and IDG_GLOBAL_GROUPS rows for the group 
  * associated with the given principal ID.
  *
  * @param p_dbcon JDBCConnection to use
  * @param p_principalID The principal id of the group to delete.
  * @exception InternalException
  */
 public void delete(JDBCConnection p_dbcon, String p_principalID)
   throws InternalException
 {
  PreparedStatement l_stmt = null;
  try
  {
   // BEGIN ATOMIC runs both deletes as one unit, the members first and then the group row. An
   // unknown id deletes nothing and raises no error.
   String l_sql = 
     "BEGIN ATOMIC " + 
     "DELETE FROM IDG_GROUP_MEMBERS " +
     " WHERE GROUP_PRINCIPAL_ID = ?; " +
     " DELETE FROM IDG_GLOBAL_GROUPS " +
     " WHERE PRINCIPAL_ID = ?; " +
     "END ";
   l_stmt = p_dbcon.prepareStatement(l_sql);
   
   ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
   ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
   l_stmt.executeUpdate();
   p_dbcon.commit();
  }
  catch(SQLException l_sqe)
  {
   throw new InternalException("GlobalGroupSql:277", l_sqe);
  }
  finally
  {
   jdbcCleanup(p_dbcon, l_stmt, null);
  }
 }

 /**
  * Returns a JDBCResultSet with all rows in the IDG_GLOBAL_GROUPS table that match the passed in
  * search metric, a maximum of p_maxResults rows will be returned.
  *
  * @param p_dbcon JDBCConnection to use
  * @param p_nameCriteria
  * @param p_descCriteria
  * @param p_serverID
  * @param p_maxResults
  * @return A JDBCResultSet with all rows in the IDG_GLOBAL_GROUPS table that match the passed in
  * search metric, a maximum of p_maxResults rows will be returned.
  * @exception InternalException
  */
 public JDBCResultSet search(JDBCConnection p_dbcon, String p_nameCriteria,
                             String p_descCriteria, int p_serverID, int p_maxResults)
   throws InternalException    
 {
  PreparedStatement l_stmt = null;
  ResultSet l_rset = null;
  
  try
  {
   String l_sql = "SELECT PRINCIPAL_ID, GROUP_NAME, DESCRIPTION " +
     "FROM IDG_GLOBAL_GROUPS " +
     "WHERE LOWER(GROUP_NAME) LIKE ? " +
     "AND LOWER(DESCRIPTION) LIKE ? " +
     "AND VIRTUAL_SERVER = ? " + 
     "ORDER BY GROUP_NAME ";

   // -1 means no limit. Any other value is written into the SQL text, so 50 gives "FETCH FIRST 50
   // ROWS ONLY" and each limit yields a different statement text.
   if (p_maxResults != -1)
     l_sql += " FETCH FIRST " + p_maxResults + " ROWS ONLY ";

   // Both criteria are lower-cased to match the LOWER() columns, which makes the match
   // case-insensitive; callers supply their own LIKE wildcards. A null criterion throws
   // NullPointerException, and rows with a NULL DESCRIPTION never match.
   l_stmt = p_dbcon.prepareStatement(l_sql);
   
   ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_nameCriteria.toLowerCase()); 
   ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_descCriteria.toLowerCase()); 
   l_stmt.setInt(3, p_serverID);
   l_rset = l_stmt.executeQuery();

   // On success the statement and result set stay open and are passed to the returned object. They
   // are cleaned up here only when an SQLException occurs.
   return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
  }
  catch(SQLException l_sqe)
  {
   jdbcCleanup(p_dbcon, l_stmt, l_rset);
   throw new InternalException("GlobalGroupSql:123", l_sqe);
  }
 }
 
 private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/sql/db2/GlobalGroupSql.java,v 42.1 2004/01/20 18:45:19 devuser1 Exp $");
}
