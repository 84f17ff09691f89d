package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Use this class to perform sql statements for the Directory Size Manager Thread.
 **/
public class DirectorySizeManagerThreadSql extends com.bridelin.fileSystem.sql.DirectorySizeManagerThreadSql
{
	//VERSION OF THIS CLASS
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/DirectorySizeManagerThreadSql.java,v 42.0 2003/12/05 01:58:20 kexample Exp $");

	/**
	 * Remove entries whose REQ_TIME has expired. Returns the number of rows deleted.
	 *
	 * @param	p_dbcon			A connection to the database
	 * @param	p_expiration		Remove requests that have a requestTime less than this value
	 * @return					number of rows deleted
	 * @exception	InternalException
	 **/
	public int removeExpired(JDBCConnection p_dbcon, Timestamp p_expiration) throws InternalException
	{
		try
		{
			PreparedStatement l_stmt = null;
			try
			{
				String l_query = "DELETE FROM XYF_SIZE_OFFSET WHERE REQ_TIME < ? ";
				l_stmt = p_dbcon.prepareStatement(l_query);
				l_stmt.setTimestamp(1, p_expiration);
	
				// Returns the executeUpdate count, which is 0 when nothing has expired.
				return l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
					l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("removeExpired:DirSizeMgrThrdSql:10", l_se);
		}
	}


	/**
	 * Apply each committed size offset to its file, removing the offset row and the committed row.
	 * Each offset is committed on its own, or rolled back if the committed row was not removed.
	 *
	 * @param p_dbcon		A Connection to the Database
	 */
	public void applyCommitted(JDBCConnection p_dbcon) throws InternalException
	{
		
		PreparedStatement l_stmt1 = null;    // apply change
		PreparedStatement l_stmt2 = null;    // remove the committed row
		PreparedStatement l_checkStmt = null;    // check for a committed member
		
		int l_fileID = 0;
		int l_offsetID = 0;
                long l_fileSize = 0;
		
		ResultSet l_rset = null;
		int l_count = 0;
	
		// The query is run again on each pass and returns one row at a time. A row removed and
		// committed on the previous pass is not returned again. The loop ends when the table is
		// empty.
		String l_checkSql = "SELECT OFFSET_ID, FILE_ID, FILE_SIZE FROM XYF_SIZE_OFFSET_COMMITTED FETCH FIRST 1 ROW ONLY ";
		// BEGIN ATOMIC makes the size change and the offset-row delete succeed or fail together.
		String l_updateSql1 = "BEGIN ATOMIC UPDATE XYF_FILES SET FILE_SIZE = FILE_SIZE + ? WHERE FILE_ID = ?; "+
		"DELETE FROM XYF_SIZE_OFFSET WHERE OFFSET_ID = ?; " +
		"END ";
		// Matching on all three columns removes only the exact row that was read. If that row has
		// changed or is already gone, the count is not 1 and the size change above is rolled back.
		String l_updateSql2 = "DELETE FROM XYF_SIZE_OFFSET_COMMITTED WHERE OFFSET_ID = ? AND FILE_ID = ? AND FILE_SIZE = ? ";
		
		try
		{
			try
			{
				l_checkStmt = p_dbcon.prepareStatement(l_checkSql);
				
				while(true)
				{
					l_rset = l_checkStmt.executeQuery();
					if (l_rset.next())
					{
						// Both statements are prepared for each row and closed at the end of the
						// pass. The finally block closes them if a pass fails part way through.
						l_stmt1 = p_dbcon.prepareStatement(l_updateSql1);
						l_stmt2 = p_dbcon.prepareStatement(l_updateSql2);
						
						l_offsetID = l_rset.getInt(1);
						l_fileID = l_rset.getInt(2);
						l_fileSize = l_rset.getLong(3);	

	
						//-------update the xyf_files table
	
						l_stmt1.setLong(1, l_fileSize);
						l_stmt1.setInt(2, l_fileID);
						l_stmt1.setInt(3, l_offsetID);
	
						l_stmt1.execute();
	
	
						//-----delete the committed member
	
						l_stmt2.setInt(1, l_offsetID);
						l_stmt2.setInt(2, l_fileID);
						l_stmt2.setLong(3, l_fileSize);
						l_count = l_stmt2.executeUpdate();
						
						//-----Commit or rollback based on whether the committed row was removed
						if (l_count != 1)
							p_dbcon.rollback();
						else
							p_dbcon.commit();
	
						l_stmt1.close();l_stmt1=null;
						l_stmt2.close();l_stmt2=null;				
					}
					else break;
				}
			}
			finally
			{
				if (l_rset!=null)
					l_rset.close();
				
				if (l_stmt1!=null)
					l_stmt1.close();
				
				if (l_stmt2!=null)
					l_stmt2.close();

				if (l_checkStmt!=null)
					l_checkStmt.close();
			}
		}
		catch (SQLException l_se)
		{
			// Undoes the uncommitted work of the current row. A failure of the rollback itself is
			// ignored so that the original SQLException is the one reported.
			try { p_dbcon.rollback(); } catch (SQLException l_sqe2) {};
			
			throw new InternalException("DirSizeMgrThrdSql:109", l_se);
		}
	}

}
