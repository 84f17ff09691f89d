/*
 * Wraps a JDBC Statement and the ResultSet it produced, so callers can read rows and release both
 * through one object. Each getter forwards to the ResultSet and turns a SQLException into an
 * InternalException tagged with its place. Subclasses supply the driver-specific reading of UTF-8
 * text and blob columns.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * The rows of a query with the statement that made them; close() closes both.
 * The getters throw InternalException instead of SQLException.
 */
public abstract class JDBCResultSet {
	protected Statement m_stmt;
	protected ResultSet m_rset;

	protected JDBCResultSet(Statement p_stmt, ResultSet p_rset) {
		m_stmt = p_stmt;
		m_rset = p_rset;
	}

	public abstract DBBinaryObjectStorage getDBBinaryObjectStorage(int columnIndex) throws InternalException;

	public abstract String getUTF8String(int columnIndex) throws InternalException;

	/**
	 * Advances the cursor; NetworkAddress and ContextImpl take false on their first call as an
	 * empty result.
	 */
	public boolean next() throws InternalException {
		try {
			return m_rset.next();
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCResultSet:30", l_se);
		}
	}

	public int getInt(int columnIndex) throws InternalException {
		try {
			return m_rset.getInt(columnIndex);
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCResultSet:39", l_se);
		}
	}

	public long getLong(int columnIndex) throws InternalException {
		try {
			return m_rset.getLong(columnIndex);
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCResultSet:48", l_se);
		}
	}

	public String getString(int columnIndex) throws InternalException {
		try {
			return m_rset.getString(columnIndex);
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCResultSet:57", l_se);
		}
	}

	public Timestamp getTimestamp(int columnIndex) throws InternalException {
		try {
			return m_rset.getTimestamp(columnIndex);
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCResultSet:66", l_se);
		}
	}

	/**
	 * Per JDBC, this reports whether the column read last was SQL NULL, so it must follow the
	 * getter it checks; ContextImpl calls it after getLong to tell a NULL quota from 0.
	 */
	public boolean wasNull() throws InternalException {
		try {
			return m_rset.wasNull();
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCResultSet:75", l_se);
		}
	}

	public void close() throws InternalException {
		try {
			// The statement is closed in the finally, so it is released even when closing the rows
			// throws.
			try {
				m_rset.close();
			}
			finally {
				m_stmt.close();
			}
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCResultSet:89", l_se);
		}
	}
}
