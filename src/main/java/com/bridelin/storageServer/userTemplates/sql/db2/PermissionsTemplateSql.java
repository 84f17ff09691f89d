/*
 * Inserts one ACL config row giving a principal read, write, delete and permission flags on a
 * directory config, plus the four matching child-inherit flags. The INSERT ... SELECT is skipped
 * when a row for the same principal and directory config id pair already exists. create reports
 * that case, like any count other than one, as an InternalException. Each boolean is stored as Y
 * or N text, and SQLExceptions are wrapped in InternalException.
 */
package com.bridelin.storageServer.userTemplates.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Create a new entry in the ACL config table.
 */
public class PermissionsTemplateSql extends com.bridelin.storageServer.userTemplates.sql.PermissionsTemplateSql

	{

    public static String m_className     = "com.bridelin.custom.dirservice.homecfg.sql.db2.PermissionsTemplateSql";

    /**
     * Passes the header string to ClassVersionCache.addClass when the class loads and keeps the
     * result.
     */
    private static final String RCSVersion = ClassVersionCache.addClass
    	("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/userTemplates/sql/db2/PermissionsTemplateSql.java,v 42.0 2003/12/05 01:58:35 devuser1 Exp $");

    /**
     * Create a new entry in the ACL config table.
     */
    public void create (
    		JDBCConnection p_dbConn,
    		int p_dirCfgID,
    		String p_principalID,
    		boolean p_read,
    		boolean p_write,
    		boolean p_delete,
    		boolean p_permission,
    		boolean p_childInheritRead,
    		boolean p_childInheritWrite,
    		boolean p_childInheritDelete,
    		boolean p_childInheritPermission)
		throws InternalException
    	{

		PreparedStatement l_stmt = null;

		try
			{
			try
				{

				//
				// DO NOT insert into the table if it already contains
				// a row with the specified keys!
				//

				String l_sql =	"INSERT INTO XY_ACL_CFG " +
									" (PRINCIPAL_ID, DIR_CFG_ID,  READ_FLAG, WRITE_FLAG, " +
									" DELETE_FLAG, PERMISSION_FLAG, " +
									" CHILD_INHERIT_READ, CHILD_INHERIT_WRITE, " +
									" CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION) " +
								"SELECT ?||'', ?+0, ?||'', ?||'', " +
								"?||'', ?||'', " +
								"?||'', ?||'', " +
								"?||'', ?||'' " +
								" FROM BRIDELIN_DUAL " +
								" WHERE NOT EXISTS " +
								" (SELECT 1 FROM XY_ACL_CFG " +
									"WHERE (PRINCIPAL_ID = ? AND DIR_CFG_ID = ?)) ";

				// There are twelve markers in all: ten column values, then the principal and
				// directory config id again for the NOT EXISTS check.
				l_stmt = p_dbConn.prepareStatement(l_sql);
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
				l_stmt.setInt(2,  p_dirCfgID);

				// Each flag becomes Y or N; for example, read true and write false bind Y to
				// marker 3 and N to marker 4.
				String l_read  = (p_read ?  "Y" : "N");
				l_stmt.setString(3, l_read);

				String l_write = (p_write ?  "Y" : "N");
				l_stmt.setString(4, l_write);

				String l_delete = (p_delete ?  "Y" : "N");
				l_stmt.setString(5, l_delete);

				String l_permission = (p_permission ?  "Y" : "N");
				l_stmt.setString(6, l_permission);

				// Markers 7 to 10 carry the child-inherit flags in the order of the column list.
				String l_childInheritRead = (p_childInheritRead ?  "Y" : "N");
				l_stmt.setString(7, l_childInheritRead);

				String l_childInheritWrite = (p_childInheritWrite ?  "Y" : "N");
				l_stmt.setString(8, l_childInheritWrite);

				String l_childInheritDelete = (p_childInheritDelete ?  "Y" : "N");
				l_stmt.setString(9, l_childInheritDelete);

				String l_childInheritPermission = (p_childInheritPermission ?  "Y" : "N");
				l_stmt.setString(10, l_childInheritPermission);

				((JDBCPreparedStatement)l_stmt).setUTF8String(11, p_principalID);
				// This key pair has to match markers 1 and 2, so the duplicate check tests the
				// same row that would be inserted.
				l_stmt.setInt(12, p_dirCfgID);

				int l_numInserted = l_stmt.executeUpdate();

				// An existing principal and directory pair gives zero here and is raised as an
				// error.
				if(l_numInserted != 1)
					{
					String l_msg = "PermissionsTemplateSql.create():361";
					throw new InternalException(l_msg);
					}
				}
 			finally
 				{
 				if(l_stmt != null)
 					{
 					l_stmt.close();
 					}
 				}
			}
 		catch(SQLException l_sqlEx)
 			{
			String l_msg = "PermissionsTemplateSql.create():369";
 			throw new InternalException(l_msg, l_sqlEx);
 			}
		// create
    	}

	}
