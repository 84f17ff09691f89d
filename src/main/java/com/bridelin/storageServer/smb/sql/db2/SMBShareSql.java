/*
 * Adds an SMB share row for a virtual server through one conditional INSERT, extending the
 * same-named share SQL class of the parent package. The row is written only when no share with the
 * same name already exists for that virtual server, and any SQLException is rethrown wrapped in
 * InternalException.
 */
package com.bridelin.storageServer.smb.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.SQLException;

public class SMBShareSql extends com.bridelin.storageServer.smb.sql.SMBShareSql
	{

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/smb/sql/db2/SMBShareSql.java,v 42.0 2003/12/05 01:58:34 devuser1 Exp $");


/* Shares */

public boolean addShare(JDBCConnection p_dbcon, String p_shareName, VirtualServer p_virtualServer, String p_directoryName, String p_comment) throws InternalException
	{
		try { // exceptions

			JDBCPreparedStatement l_stmt = null;

			try { // finally

				l_stmt = (JDBCPreparedStatement)p_dbcon.prepareStatement(
					"INSERT INTO XY_SMB_SHARES (SHARE_NAME, VIRTUAL_SERVER, DIRECTORY_NAME, SHARE_COMMENT) SELECT ?||'', ?+0, ?||'', ?||'' FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT SHARE_NAME FROM XY_SMB_SHARES WHERE SHARE_NAME = ? AND VIRTUAL_SERVER = ?)");

				l_stmt.setString(1, p_shareName);
				// The virtual server is stored as its hashCode value, and marker 6 binds that same
				// value again for the duplicate check.
				l_stmt.setInt(2, p_virtualServer.hashCode());
				l_stmt.setUTF8String(3,  p_directoryName);
				l_stmt.setString(4, p_comment);
				l_stmt.setString(5, p_shareName);
				l_stmt.setInt(6, p_virtualServer.hashCode());
	
				// Gives true only when exactly one row was inserted. An existing share makes NOT
				// EXISTS false, so zero rows are inserted and the method returns false rather than
				// throwing.
				return (l_stmt.executeUpdate() == 1);

				} // end try // finally
    		finally
    		    {
    		    if (l_stmt != null)
    		        l_stmt.close();
    		    }
			} // end try // exceptions
		catch (SQLException l_se)
			{
			throw new InternalException("SMBShareSql:49", l_se);
			}
	}
}
