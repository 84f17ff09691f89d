/*
 * Inserts one user template row, holding name, description, default flag, root directory config id
 * and trash path, through an INSERT ... SELECT that does nothing if the template id already
 * exists. create treats any count other than exactly one inserted row as an error, so a duplicate
 * id raises InternalException. SQLExceptions from preparing, binding, executing or closing are
 * wrapped in InternalException too.
 */
package com.bridelin.storageServer.userTemplates.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Create a new entry in the user template table.
 */
public class NewUserTemplateSql extends com.bridelin.storageServer.userTemplates.sql.NewUserTemplateSql

	{
	public static String m_className     = "com.bridelin.storageServer.userTemplates.sql.db2.NewUserTemplateSql";

    private static final String RCSVersion = ClassVersionCache.addClass
    	("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/userTemplates/sql/db2/NewUserTemplateSql.java,v 42.1 2003/12/12 20:06:33 devuser2 Exp $");
	
	public void create (JDBCConnection p_dbConn, int p_id, String p_name, String p_desc,
			int p_rootDirectoryTemplateID, String p_trash, boolean p_isDefault)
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
				String l_sql =	"INSERT INTO XY_USER_TEMPLATE " +
								  " (TEMPLATE_ID, NAME,  DESCRIPTION, DEFAULT_FLAG, ROOT_DIR_CFG, TRASH_PATH) " +
								"SELECT ?+0, ?||'', ?||'', ?||'', ?+0, ?||'' " +
								" FROM BRIDELIN_DUAL " +
								" WHERE NOT EXISTS " +
								" (SELECT 1 FROM XY_USER_TEMPLATE WHERE (TEMPLATE_ID = ?)) ";

				// Name, description and trash path are bound through setUTF8String on the
				// JDBCPreparedStatement type, so p_dbConn must return that type here or the casts
				// throw ClassCastException.
				l_stmt = p_dbConn.prepareStatement(l_sql);
				l_stmt.setInt(1, p_id);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3,  p_desc);
				l_stmt.setString(4,  p_isDefault ? "Y" : "N");
				l_stmt.setInt(5,  p_rootDirectoryTemplateID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(6,  p_trash);
				// The id is bound a second time at marker 7, the last one, for the existence
				// check.
				l_stmt.setInt(7,  p_id);

				int l_numInserted = l_stmt.executeUpdate();

				if(l_numInserted != 1)
					{
					String l_msg = "NewUserTemplateSql.create():158";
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
			String l_msg = "NewUserTemplateSql.create():165 ";
			throw new InternalException(l_msg, l_sqlEx);
			}

		// create
    	}

	}
