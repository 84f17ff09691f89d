package com.bridelin.common;

import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Hands out IDs from the sequence table XYF_SEQUENCES, on a connection of its own
 * so that a range once taken is never handed out again.
 */
public class SequenceGenerator {

	/** takes p_count IDs of sequence p_name and returns the first */
	public static synchronized int getRangeBegin(String p_name, int p_count)
		throws InternalException
	{
		JDBCConnection l_dbcon = JDBCConnection.getConnection();
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			try {
				l_stmt = l_dbcon.prepareStatement("SELECT NEXT_VALUE FROM XYF_SEQUENCES WHERE SEQUENCE_NAME = ? FOR UPDATE");
				l_stmt.setString(1, p_name);
				l_rset = l_stmt.executeQuery();
				if (!l_rset.next()) {
					throw new InternalException("SequenceGenerator:30 - no sequence " + p_name);
				}
				int l_begin = l_rset.getInt(1);
				l_rset.close();
				l_rset = null;
				l_stmt.close();
				l_stmt = l_dbcon.prepareStatement("UPDATE XYF_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = ?");
				l_stmt.setInt(1, l_begin + p_count);
				l_stmt.setString(2, p_name);
				l_stmt.executeUpdate();
				l_dbcon.commit();
				return l_begin;
			}
			finally {
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
				l_dbcon.release();
			}
		}
		catch (SQLException l_se) {
			throw new InternalException("SequenceGenerator:48", l_se);
		}
	}

	private SequenceGenerator() {}
}
