/*
 * Inserts one directory config row, holding id, name, root flag and parent id, with an INSERT ...
 * SELECT that is skipped when the id is already present. A duplicate id therefore shows up as zero
 * rows inserted, which create turns into an InternalException, as it does any SQLException.
 */
package com.bridelin.storageServer.userTemplates.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Create a new entry in the directory config table
 */
public class DirectoryTemplateSql extends com.bridelin.storageServer.userTemplates.sql.DirectoryTemplateSql

	{

    public static String m_className     = "com.bridelin.storageServer.userTemplates.sql.db2.DirectoryTemplateSql";

    private static final String RCSVersion = ClassVersionCache.addClass
    	("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/userTemplates/sql/db2/DirectoryTemplateSql.java,v 42.1 2003/12/12 20:06:33 devuser2 Exp $");



    public void create(JDBCConnection p_dbConn, int p_id, String p_name, boolean p_isRoot, int p_parentDirID)
		throws InternalException
    	{

		PreparedStatement l_stmt = null;


		try
			{
			try
				{

				//
				// DO NOT insert into the table if it already contains
				// a row with the specified id!
				//

				String l_sql =	"INSERT INTO XY_DIR_CFG "
								+ " (DIR_CFG_ID, NAME, ROOT_FLAG, PARENT_DIR_ID) "
								+ "SELECT ?+0, ?||'', ?||'', ?+0 "
								+ " FROM BRIDELIN_DUAL "
								+ " WHERE NOT EXISTS "
								+ " (SELECT 1 FROM XY_DIR_CFG WHERE (DIR_CFG_ID = ?)) ";

				// The ?||'' and ?+0 wrappers give each parameter marker in the SELECT list a
				// character or numeric type, since DB2 does not accept untyped markers there.
				l_stmt = p_dbConn.prepareStatement(l_sql);

				l_stmt.setInt(1, p_id);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
				l_stmt.setString(3,  p_isRoot ? "Y" : "N");
				l_stmt.setInt(4,  p_parentDirID);
				// Marker 5 repeats the id for the NOT EXISTS check; for example, if id 7 is
				// already in XY_DIR_CFG, nothing is inserted and the count below is zero.
				l_stmt.setInt(5,  p_id);

				int l_numInserted = l_stmt.executeUpdate();

				if(l_numInserted != 1)
					{
					String l_msg = "DirectoryTemplateSql.create():158" +
					" - l_numInserted: " + l_numInserted;
					throw new InternalException(l_msg);
					}
				}
 			finally
 				{
 				// The statement is null when prepareStatement itself threw, so there is nothing to
 				// close.
 				if(l_stmt != null)
 					{
 					l_stmt.close();
 					}
 				}
			}
 		catch(SQLException l_sqlEx)
 			{
			String l_msg = "DirectoryTemplateSql.create():170" +
				" - Exception";
 			throw new InternalException(l_msg, l_sqlEx);
 			}
    	// create

    }
}
