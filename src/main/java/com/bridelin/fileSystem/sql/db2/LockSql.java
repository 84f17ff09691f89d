package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Class that handles Lock data requests from the database
 */
public class LockSql extends com.bridelin.fileSystem.sql.LockSql
{
        //VERSION OF THIS CLASS
        private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/LockSql.java,v 1.1 2005/04/19 20:38:53 ptester Exp $");

        /**
        * Returns a result set with the LOCK_ID of at most one expired lock, selected for update.
        *
        * @param        p_dbcon                      A connection to the database
        * @param        p_rightNow                   The value to compare to EXPIRATION_DATE
        * @exception    InternalException
	*/
	public JDBCResultSet getExpiredLock( JDBCConnection p_dbcon, Timestamp p_rightNow) throws InternalException
	{
		PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;
		
		try
		{
			// FOR UPDATE locks the single expired lock row so that the caller can act on it before
			// another session does. Each call handles at most one row.
			l_pstmt = p_dbcon.prepareStatement("SELECT LOCK_ID FROM XYF_LOCKS WHERE EXPIRATION_DATE < ? FETCH FIRST 1 ROW ONLY FOR UPDATE ");
			l_pstmt.setTimestamp(1, p_rightNow);
			l_rset = l_pstmt.executeQuery();
			
			// The statement and result set stay open inside the returned JDBCResultSet. They are
			// closed here only when the query fails.
			return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
		}
		
		catch (SQLException l_se)
		{
			try { if(l_rset !=null) l_rset.close(); if (l_pstmt!=null) l_pstmt.close(); } catch (SQLException l_sqe2) {}
			
			throw new InternalException("LockSql:60", l_se);
		}
	}


}
