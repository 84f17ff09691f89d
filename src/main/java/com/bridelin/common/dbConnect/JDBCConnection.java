package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.storageServer.api.Parameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Stack;

/**
 * A database connection of the server's pool. The database-specific subclass
 * named by the settings supplies the SQL classes through sqlClassLookup.
 */
public abstract class JDBCConnection {

	protected String     m_poolIDString;
	protected Integer    m_poolID;
	protected long       m_created;
	protected Connection m_conn;

	public abstract JDBCResultSet getJDBCResultSet(Statement p_stmt, ResultSet p_rset);

	public abstract String initializeTemporaryTable(String p_name, int p_uniqueID) throws InternalException;

	public abstract void cleanupTemporaryTable(String p_name, int p_uniqueID) throws InternalException;

	public PreparedStatement prepareStatement(String p_sql) throws SQLException {
		// Wraps the driver's statement so callers get a JDBCPreparedStatement; FileSystem.query
		// casts to that type for setUTF8String. Subclasses can change the wrapper by overriding
		// createPreparedStatement.
		return createPreparedStatement(m_conn.prepareStatement(p_sql), p_sql, this, true);
	}

	protected PreparedStatement createPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon, boolean p_namedStatement) {
		return new JDBCPreparedStatement(p_stmt, p_sql, p_dbcon, p_namedStatement);
	}

	public void commit() throws SQLException {
		m_conn.commit();
	}

	public void rollback() throws SQLException {
		m_conn.rollback();
	}

	/** p_level is one of the TRANSACTION_ levels of java.sql.Connection */
	public void setTransactionIsolation(int p_level) throws SQLException {
		m_conn.setTransactionIsolation(p_level);
	}

	/** with true, what follows stays in the transaction until commit() */
	public void setNeedToCommit(boolean p_needToCommit) throws InternalException {
		try {
			// Auto-commit is the inverse of the flag: with false, each statement commits on its
			// own.
			m_conn.setAutoCommit(!p_needToCommit);
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCConnection:60", l_se);
		}
	}

	public void close() throws SQLException {
		m_conn.close();
	}

	/** the SQL class for p_className: by default p_className's package + ".sql." + its name + "Sql" */
	public Object sqlClassLookup(String p_className) throws InternalException {
		int l_dot = p_className.lastIndexOf('.');
		// Example: "com.bridelin.fileSystem.DirectoryEntry" gives
		// "com.bridelin.fileSystem.sql.DirectoryEntrySql"; substring(l_dot) keeps the dot.
		// p_className must contain a dot, because otherwise substring throws before the try and
		// that exception is not wrapped.
		String l_sqlClassName = p_className.substring(0, l_dot) + ".sql" + p_className.substring(l_dot) + "Sql";
		try {
			// Any failure, such as a missing class or no usable no-argument constructor, becomes
			// an InternalException.
			return Class.forName(l_sqlClassName).newInstance();
		}
		catch (Exception l_e) {
			throw new InternalException("JDBCConnection:70 - no SQL class " + l_sqlClassName, l_e);
		}
	}

	//---pool---

	private static Stack m_pool = new Stack();
	private static int m_poolCount = 0;

	/** a connection from the pool, or a new one of the class that the settings name */
	public static synchronized JDBCConnection getConnection() throws InternalException {
		// A pooled connection is handed out as it is; it was rolled back when it was released.
		if (!m_pool.isEmpty()) return (JDBCConnection)m_pool.pop();
		try {
			// Counts connections created, starting at 1. It is incremented before construction, so
			// a failed attempt still uses up a number.
			m_poolCount++;
			// The configured class needs a public constructor taking (pool name, Integer pool ID,
			// URL, user, password), and that constructor must set m_conn.
			JDBCConnection l_dbcon = (JDBCConnection)Class.forName(Parameters.getDatabaseConnectionClass())
				.getConstructor(new Class[] { String.class, Integer.class, String.class, String.class, String.class })
				.newInstance(new Object[] { "BRIDELIN_POOL", Integer.valueOf(m_poolCount), Parameters.getDatabaseURL(),
					Parameters.getDatabaseUser(), Parameters.getDatabasePassword() });
			// New connections start with auto-commit off. Work stays open until commit(), and
			// release() discards the rest.
			l_dbcon.m_conn.setAutoCommit(false);
			return l_dbcon;
		}
		catch (Exception l_e) {
			throw new InternalException("JDBCConnection:90 - cannot connect to the database", l_e);
		}
	}

	/** rolls back what was not committed and hands the connection back to the pool */
	public void release() throws InternalException {
		try {
			// Rolls back before pooling so the next user of this connection does not inherit
			// uncommitted work.
			rollback();
		}
		catch (SQLException l_se) {
			// a connection that cannot roll back is closed, not pooled
			try {
				m_conn.close();
			}
			catch (SQLException l_ce) {
				com.bridelin.util.XSSLog.logException(31, "JDBCConnection:105", l_ce);
			}
			throw new InternalException("JDBCConnection:100", l_se);
		}
		// release itself is not synchronized; the push takes the same class lock as getConnection
		// and closeAll.
		synchronized (JDBCConnection.class) {
			m_pool.push(this);
		}
	}

	/** closes the pooled connections */
	public static synchronized void closeAll() {
		// Only pooled connections are closed; ones that are handed out and not released stay open.
		// A failing close is logged and the loop goes on.
		while (!m_pool.isEmpty()) {
			try {
				((JDBCConnection)m_pool.pop()).close();
			}
			catch (SQLException l_se) {
				com.bridelin.util.XSSLog.logException(31, "JDBCConnection:113", l_se);
			}
		}
	}
}
