package com.bridelin.security.api.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.WFSSecurityException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Sql methods to operate on Private Groups using DB2.
 */
public class PrivateGroupSql extends com.bridelin.security.api.sql.PrivateGroupSql
{

 /**
  * Adds a row to IDG_GROUP_MEMBERS table
  * @param p_dbcon JDBCConnection to use
  * @param p_groupPrincipalID The group id
  * @param p_memberPrincipalID The member id
  * @param p_rightNow Creation Date
  * @param p_createdBy Creator
  * @exception InternalException
  */
 public void addMember(JDBCConnection p_dbcon,
                       String p_groupPrincipalID,
                       String p_memberPrincipalID,
                       Timestamp p_rightNow,
                       String p_createdBy)
   throws InternalException
 {
  PreparedStatement l_stmt = null;
  try
  {
   try
   {
    // Guarded insert: if the group already has this member, no row is inserted and the method
    // still returns normally. The update count is not checked, so callers cannot tell the two
    // outcomes apart.
    String l_sql =
      "INSERT INTO IDG_GROUP_MEMBERS "+
      "(GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, CREATION_DATE, CREATED_BY) "+
      "SELECT ?||'', ?||'', CAST(? AS TIMESTAMP), ?||'' "+
      "FROM BRIDELIN_DUAL "+
      "WHERE NOT EXISTS (SELECT 'X' FROM IDG_GROUP_MEMBERS "+
                         " WHERE GROUP_PRINCIPAL_ID = ? "+
                         " AND MEMBER_PRINCIPAL_ID = ?)";
    l_stmt = p_dbcon.prepareStatement(l_sql);
    
    ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_groupPrincipalID);
    ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_memberPrincipalID);
    l_stmt.setTimestamp(3,p_rightNow);
    ((JDBCPreparedStatement)l_stmt).setUTF8String(4,p_createdBy);
    ((JDBCPreparedStatement)l_stmt).setUTF8String(5,p_groupPrincipalID);
    ((JDBCPreparedStatement)l_stmt).setUTF8String(6,p_memberPrincipalID);
    
    l_stmt.execute();
    p_dbcon.commit();
   }
   finally
   {
    // Closes the statement on every path. A failure in close is caught below and becomes
    // InternalException like any other SQLException.
    if (l_stmt != null)
    {
     l_stmt.close();
     l_stmt = null;
    }
    p_dbcon.rollback();
   }
  }
  catch(SQLException l_sqe)
  {
   throw new InternalException("PrivateGroupSql:70", l_sqe);
  }
 }

  /**
   * Creates a new private group. Adds a row to the XY_PRIVATE_GROUPS. Returns 1
   * if it was added successfully, returns 0 if a private group with the
   * group_principal_id, group_key, or short_id exists.
   * @param p_dbcon JDBCConnection to use
   * @param p_shortID Short_id as it appears in DB,
   * @param p_groupPrincipalID Group principal id
   * @param p_displayName The display name of the group.
   * @param p_ownerPrincipalID The owner principal id
   * @param p_creationDate Creation date
   * @param p_password Password
   * @param p_groupKey Group key
   * @param p_expirationDate Expiration date
   * @return int 1 = created group. 0 = Group already exists.
   * @exception DuplicatePrincipalException
   * @exception WFSSecurityException
   */
 public int create(JDBCConnection p_dbcon,
                   String p_shortID,
                   String p_groupPrincipalID,
                   String p_displayName,
                   String p_ownerPrincipalID,
                   Timestamp p_creationDate,
                   String p_password,
                   String p_groupKey,
                   Timestamp p_expirationDate)
   throws DuplicatePrincipalException,
          WFSSecurityException
 {
   // Any SQLException, including one raised while closing the statement, is wrapped in
   // WFSSecurityException.
   PreparedStatement l_stmt = null;
   try
   {
     try
     {
       // the insert only happens if no group with the same principal id, short id or key exists
       String l_sql =
           "INSERT INTO XY_PRIVATE_GROUPS (SHORT_ID, GROUP_PRINCIPAL_ID, " +
           " DISPLAY_NAME, OWNER_PRINCIPAL_ID, " +
           " CREATION_DATE, PASSWORD, " +
           " GROUP_KEY, EXPIRATION_DATE) " +
           " SELECT ?||'', ?||'', ?||'', ?||'', " +
           " CAST(? AS TIMESTAMP), ?||'', ?||'', " +
           " CAST(? AS TIMESTAMP) " +
           "FROM BRIDELIN_DUAL " +
           " WHERE NOT EXISTS " +
           " (SELECT 'X' FROM XY_PRIVATE_GROUPS " +
           " WHERE GROUP_PRINCIPAL_ID = ? " +
           " OR SHORT_ID = ? " +
           "OR GROUP_KEY = ? )";

       // Parameters 9 to 11 repeat the principal id, short id and key, so the NOT EXISTS check
       // tests the same values being inserted. Parameters 1, 7, 10 and 11 use setString, while the
       // other text values use setUTF8String.
       l_stmt = p_dbcon.prepareStatement(l_sql);
       l_stmt.setString(1, p_shortID);
       ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_groupPrincipalID);
       ((JDBCPreparedStatement) l_stmt).setUTF8String(3, p_displayName);
       ((JDBCPreparedStatement) l_stmt).setUTF8String(4, p_ownerPrincipalID);
       l_stmt.setTimestamp(5, p_creationDate);
       ((JDBCPreparedStatement) l_stmt).setUTF8String(6, p_password);
       l_stmt.setString(7, p_groupKey);
       l_stmt.setTimestamp(8, p_expirationDate);
       ((JDBCPreparedStatement) l_stmt).setUTF8String(9, p_groupPrincipalID);
       l_stmt.setString(10, p_shortID);
       l_stmt.setString(11, p_groupKey);

       // Returns the update count: 1 when the row was inserted, 0 when the principal id, short id
       // or group key is already taken. The finally block closes the statement after this value is
       // computed.
       return l_stmt.executeUpdate();
     }
     finally {
       if (l_stmt != null) {
         l_stmt.close();
         l_stmt = null;
       }
     }
   }
   catch (SQLException l_sqe)
   {
     throw new WFSSecurityException("PrivateGroupSql:189", l_sqe);
   }
 }

 private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/sql/db2/PrivateGroupSql.java,v 42.4 2004/05/05 02:10:42 devuser3 Exp $");
}
