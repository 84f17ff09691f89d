package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <b>INTERNAL USE ONLY:</b><br> 
 * Sql methods used by the storage threads against the database.
 */
public class StorageThreadSql extends com.bridelin.fileSystem.sql.StorageThreadSql {
	
	/**
	 * INTERNAL USE ONLY<br>
	 * Deletes old delete entries from XYF_DELETE_HISTORY table 
	 * older than the given date
	 */
	public int deleteSystemDeleteAudit(JDBCConnection p_dbcon, java.sql.Timestamp p_deleteTime) throws InternalException {
	  	PreparedStatement l_stmt=null;
		try {
			try {
				// Strict "<": entries dated exactly at p_deleteTime are kept.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_DELETE_HISTORY WHERE DELETION_DATE < ? ");
  				l_stmt.setTimestamp(1,p_deleteTime);
  				// Returns the number of history rows removed, which is 0 when none are older.
  				return l_stmt.executeUpdate();
				}
			finally
  				{
  				if (l_stmt!=null)
					l_stmt.close();
				}
			} 
		catch (SQLException l_se)
  			{
  			throw new InternalException("StorageThreadSql:10",l_se);
  			}
	}

	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/StorageThreadSql.java,v 42.0 2003/12/05 01:58:20 devuser2 Exp $");
}
