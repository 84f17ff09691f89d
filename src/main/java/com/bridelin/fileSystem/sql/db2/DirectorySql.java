package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Use this class to perform all the sql statements needed for the Directory and DirectorySql.
 **/
public class DirectorySql extends com.bridelin.fileSystem.sql.DirectorySql
{
	//VERSION OF THIS CLASS
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/DirectorySql.java,v 42.3 2005/03/10 16:32:52 mdemo Exp $");

	/**
	 * Returns quota, size and pending size offsets of the named directory and of each of its parent directories.
	 *
	 * @param p_dbcon           JDBCConnection
	 * @param p_fileID          int
	 * @param p_direntName      String
	 * @param p_virtualServer   int
	 * @return                  JDBCResultSet
	 **/

	 public JDBCResultSet getAvailableQuota( JDBCConnection p_dbcon, int p_fileID, String p_direntName, int p_virtualServer) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			// A NULL quota is reported as -1. The SUM subquery yields NULL when the directory has
			// no pending offsets.
			StringBuffer l_strbuf = new StringBuffer(
				"SELECT CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA, XF.FILE_SIZE, "+
				" (SELECT SUM(XO.FILE_SIZE) FROM XYF_SIZE_OFFSET XO WHERE XO.FILE_ID = XF.FILE_ID),"+
				" XF.FILE_ID, XU.FULL_PATH "+
				" FROM XYF_FILES XF, XYF_URLS XU "+
				" WHERE XF.FILE_ID = XU.FILE_ID "+
				" AND XU.VIRTUAL_SERVER = ? "+
				" AND XF.FILE_TYPE_CODE = 'D' "+
				" AND (1=0 ");

			// Builds one bind for each ancestor path and for the path itself. For parts a, b and c
			// these are /a, /a/b and /a/b/c. The seed "1=0" keeps the OR list valid, and an empty
			// name matches no rows.
			String[] l_parts = FileSystemUtil.parseName(p_direntName);
			StringBuffer l_path = new StringBuffer();
			String[] l_binds = new String [ l_parts.length ];
			for (int i=0;i<l_parts.length;i++)
			{
				l_path.append("/");
				l_path.append(l_parts[i]);
				l_strbuf.append( " OR FULL_PATH = ? ");
				l_binds[i] = l_path.toString();
			}
			l_strbuf.append(")");

			try
			{
				// The read is uncommitted so that pending changes do not block it. Afterwards the
				// finally block always sets the level to READ_COMMITTED, whatever it was before
				// the call.
				p_dbcon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				l_stmt = p_dbcon.prepareStatement(l_strbuf.toString());
				l_stmt.setInt(1, p_virtualServer);
				// Parameter 1 is the virtual server, so the path binds start at index 2.
				for (int i=0;i<l_binds.length;i++)
					((JDBCPreparedStatement)l_stmt).setUTF8String(i+2, l_binds[i]);

				l_rset = l_stmt.executeQuery();
				return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
			}
			finally
			{
				p_dbcon.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			}
		}
		catch (SQLException l_sqe)
		{
			// The statement and result set are closed only on failure. On success they belong to
			// the returned JDBCResultSet.
			try
			{
				if (l_rset != null) { l_rset.close(); }
				if (l_stmt != null) { l_stmt.close(); }
			}
			catch(SQLException l_sqe2) { }
			throw new InternalException("DirectorySql:10", l_sqe);
		}
	}

	/**
	  * Locks the rows of a directory and of everything below it
	  * @param p_dbcon            database connection to be used
	  * @param p_vsID			  Id of the virtual server to be locked
	  * @param p_directoryName	  path of the directory name to be locked
	  **/
	public void lockDBDepthInfinity(JDBCConnection p_dbcon, int p_vsID, String p_directoryName) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// The no-op update takes row locks on the directory and on every row below it,
				// held until the transaction ends. The exact-path test covers the directory
				// itself. The '/%' suffix keeps /ab from matching /a, and the ESCAPE clause sets
				// backslash as the LIKE escape character in the bound pattern.
				l_stmt = p_dbcon.prepareStatement(
	                "UPDATE XYF_FILES SET FILE_ID = FILE_ID" +
	                " WHERE FILE_ID IN" +
	                " (SELECT FILE_ID FROM XYF_URLS" +
	                " WHERE VIRTUAL_SERVER = ?" +
	                " AND (FULL_PATH = ? OR (FULL_PATH LIKE ? || '/%' ESCAPE '\\')))");
	            l_stmt.setInt(1,p_vsID);
	            ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_directoryName);
	            l_stmt.setString(3, JDBCUtil.escapeStandardLikeString(p_directoryName));
	            l_stmt.executeUpdate();
	        }
			finally
			{
				if (l_stmt!=null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("DirectorySql:139", l_sqe);
		}
	}
}
