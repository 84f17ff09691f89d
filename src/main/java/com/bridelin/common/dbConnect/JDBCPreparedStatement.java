package com.bridelin.common.dbConnect;

import com.bridelin.util.XSSLog;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A PreparedStatement of a JDBCConnection: every call goes to the driver's statement.
 */
public class JDBCPreparedStatement implements PreparedStatement {
	protected PreparedStatement m_stmt;
	protected String m_sql;
	protected JDBCConnection m_dbcon;
	protected boolean m_namedStatement;

	public JDBCPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon, boolean p_namedStatement) {
		m_stmt = p_stmt;
		m_sql = p_sql;
		m_dbcon = p_dbcon;
		m_namedStatement = p_namedStatement;
	}

	/** binds a Java string; the driver stores it as UTF-8 */
	public void setUTF8String(int parameterIndex, String p_value) throws SQLException {
		m_stmt.setString(parameterIndex, p_value);
	}

	/** traces the statement that opens a cursor */
	public void doOpenCursorsTrace() {
		if (XSSLog.isEnabled(29)) XSSLog.log(29, "JDBCPreparedStatement:50", "open cursor: " + m_sql);
	}

	public <T> T unwrap(Class<T> p_a) throws SQLException {
		return m_stmt.unwrap(p_a);
	}

	public boolean execute() throws SQLException {
		return m_stmt.execute();
	}

	public boolean execute(String p_a) throws SQLException {
		return m_stmt.execute(p_a);
	}

	public boolean execute(String p_a, int p_b) throws SQLException {
		return m_stmt.execute(p_a, p_b);
	}

	public boolean execute(String p_a, int[] p_b) throws SQLException {
		return m_stmt.execute(p_a, p_b);
	}

	public boolean execute(String p_a, String[] p_b) throws SQLException {
		return m_stmt.execute(p_a, p_b);
	}

	public boolean getMoreResults() throws SQLException {
		return m_stmt.getMoreResults();
	}

	public boolean getMoreResults(int p_a) throws SQLException {
		return m_stmt.getMoreResults(p_a);
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return m_stmt.isCloseOnCompletion();
	}

	public boolean isClosed() throws SQLException {
		return m_stmt.isClosed();
	}

	public boolean isPoolable() throws SQLException {
		return m_stmt.isPoolable();
	}

	public boolean isWrapperFor(Class<?> p_a) throws SQLException {
		return m_stmt.isWrapperFor(p_a);
	}

	public int executeUpdate() throws SQLException {
		return m_stmt.executeUpdate();
	}

	public int executeUpdate(String p_a) throws SQLException {
		return m_stmt.executeUpdate(p_a);
	}

	public int executeUpdate(String p_a, int p_b) throws SQLException {
		return m_stmt.executeUpdate(p_a, p_b);
	}

	public int executeUpdate(String p_a, int[] p_b) throws SQLException {
		return m_stmt.executeUpdate(p_a, p_b);
	}

	public int executeUpdate(String p_a, String[] p_b) throws SQLException {
		return m_stmt.executeUpdate(p_a, p_b);
	}

	public int getFetchDirection() throws SQLException {
		return m_stmt.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return m_stmt.getFetchSize();
	}

	public int getMaxFieldSize() throws SQLException {
		return m_stmt.getMaxFieldSize();
	}

	public int getMaxRows() throws SQLException {
		return m_stmt.getMaxRows();
	}

	public int getQueryTimeout() throws SQLException {
		return m_stmt.getQueryTimeout();
	}

	public int getResultSetConcurrency() throws SQLException {
		return m_stmt.getResultSetConcurrency();
	}

	public int getResultSetHoldability() throws SQLException {
		return m_stmt.getResultSetHoldability();
	}

	public int getResultSetType() throws SQLException {
		return m_stmt.getResultSetType();
	}

	public int getUpdateCount() throws SQLException {
		return m_stmt.getUpdateCount();
	}

	public int[] executeBatch() throws SQLException {
		return m_stmt.executeBatch();
	}

	public Connection getConnection() throws SQLException {
		return m_stmt.getConnection();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return m_stmt.getParameterMetaData();
	}

	public ResultSet executeQuery() throws SQLException {
		return m_stmt.executeQuery();
	}

	public ResultSet executeQuery(String p_a) throws SQLException {
		return m_stmt.executeQuery(p_a);
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		return m_stmt.getGeneratedKeys();
	}

	public ResultSet getResultSet() throws SQLException {
		return m_stmt.getResultSet();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return m_stmt.getMetaData();
	}

	public SQLWarning getWarnings() throws SQLException {
		return m_stmt.getWarnings();
	}

	public void addBatch() throws SQLException {
		m_stmt.addBatch();
	}

	public void addBatch(String p_a) throws SQLException {
		m_stmt.addBatch(p_a);
	}

	public void cancel() throws SQLException {
		m_stmt.cancel();
	}

	public void clearBatch() throws SQLException {
		m_stmt.clearBatch();
	}

	public void clearParameters() throws SQLException {
		m_stmt.clearParameters();
	}

	public void clearWarnings() throws SQLException {
		m_stmt.clearWarnings();
	}

	public void close() throws SQLException {
		m_stmt.close();
	}

	public void closeOnCompletion() throws SQLException {
		m_stmt.closeOnCompletion();
	}

	public void setArray(int parameterIndex, Array p_b) throws SQLException {
		m_stmt.setArray(parameterIndex, p_b);
	}

	public void setAsciiStream(int parameterIndex, InputStream p_b) throws SQLException {
		m_stmt.setAsciiStream(parameterIndex, p_b);
	}

	public void setAsciiStream(int parameterIndex, InputStream p_b, int p_c) throws SQLException {
		m_stmt.setAsciiStream(parameterIndex, p_b, p_c);
	}

	public void setAsciiStream(int parameterIndex, InputStream p_b, long p_c) throws SQLException {
		m_stmt.setAsciiStream(parameterIndex, p_b, p_c);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal p_b) throws SQLException {
		m_stmt.setBigDecimal(parameterIndex, p_b);
	}

	public void setBinaryStream(int parameterIndex, InputStream p_b) throws SQLException {
		m_stmt.setBinaryStream(parameterIndex, p_b);
	}

	public void setBinaryStream(int parameterIndex, InputStream p_b, int p_c) throws SQLException {
		m_stmt.setBinaryStream(parameterIndex, p_b, p_c);
	}

	public void setBinaryStream(int parameterIndex, InputStream p_b, long p_c) throws SQLException {
		m_stmt.setBinaryStream(parameterIndex, p_b, p_c);
	}

	public void setBlob(int parameterIndex, InputStream p_b) throws SQLException {
		m_stmt.setBlob(parameterIndex, p_b);
	}

	public void setBlob(int parameterIndex, InputStream p_b, long p_c) throws SQLException {
		m_stmt.setBlob(parameterIndex, p_b, p_c);
	}

	public void setBlob(int parameterIndex, Blob p_b) throws SQLException {
		m_stmt.setBlob(parameterIndex, p_b);
	}

	public void setBoolean(int parameterIndex, boolean p_b) throws SQLException {
		m_stmt.setBoolean(parameterIndex, p_b);
	}

	public void setByte(int parameterIndex, byte p_b) throws SQLException {
		m_stmt.setByte(parameterIndex, p_b);
	}

	public void setBytes(int parameterIndex, byte[] p_b) throws SQLException {
		m_stmt.setBytes(parameterIndex, p_b);
	}

	public void setCharacterStream(int parameterIndex, Reader p_b) throws SQLException {
		m_stmt.setCharacterStream(parameterIndex, p_b);
	}

	public void setCharacterStream(int parameterIndex, Reader p_b, int p_c) throws SQLException {
		m_stmt.setCharacterStream(parameterIndex, p_b, p_c);
	}

	public void setCharacterStream(int parameterIndex, Reader p_b, long p_c) throws SQLException {
		m_stmt.setCharacterStream(parameterIndex, p_b, p_c);
	}

	public void setClob(int parameterIndex, Reader p_b) throws SQLException {
		m_stmt.setClob(parameterIndex, p_b);
	}

	public void setClob(int parameterIndex, Reader p_b, long p_c) throws SQLException {
		m_stmt.setClob(parameterIndex, p_b, p_c);
	}

	public void setClob(int parameterIndex, Clob p_b) throws SQLException {
		m_stmt.setClob(parameterIndex, p_b);
	}

	public void setCursorName(String p_a) throws SQLException {
		m_stmt.setCursorName(p_a);
	}

	public void setDate(int parameterIndex, Date p_b) throws SQLException {
		m_stmt.setDate(parameterIndex, p_b);
	}

	public void setDate(int parameterIndex, Date p_b, Calendar p_c) throws SQLException {
		m_stmt.setDate(parameterIndex, p_b, p_c);
	}

	public void setDouble(int parameterIndex, double p_b) throws SQLException {
		m_stmt.setDouble(parameterIndex, p_b);
	}

	public void setEscapeProcessing(boolean p_a) throws SQLException {
		m_stmt.setEscapeProcessing(p_a);
	}

	public void setFetchDirection(int p_a) throws SQLException {
		m_stmt.setFetchDirection(p_a);
	}

	public void setFetchSize(int p_a) throws SQLException {
		m_stmt.setFetchSize(p_a);
	}

	public void setFloat(int parameterIndex, float p_b) throws SQLException {
		m_stmt.setFloat(parameterIndex, p_b);
	}

	public void setInt(int parameterIndex, int p_b) throws SQLException {
		m_stmt.setInt(parameterIndex, p_b);
	}

	public void setLong(int parameterIndex, long p_b) throws SQLException {
		m_stmt.setLong(parameterIndex, p_b);
	}

	public void setMaxFieldSize(int p_a) throws SQLException {
		m_stmt.setMaxFieldSize(p_a);
	}

	public void setMaxRows(int p_a) throws SQLException {
		m_stmt.setMaxRows(p_a);
	}

	public void setNCharacterStream(int parameterIndex, Reader p_b) throws SQLException {
		m_stmt.setNCharacterStream(parameterIndex, p_b);
	}

	public void setNCharacterStream(int parameterIndex, Reader p_b, long p_c) throws SQLException {
		m_stmt.setNCharacterStream(parameterIndex, p_b, p_c);
	}

	public void setNClob(int parameterIndex, Reader p_b) throws SQLException {
		m_stmt.setNClob(parameterIndex, p_b);
	}

	public void setNClob(int parameterIndex, Reader p_b, long p_c) throws SQLException {
		m_stmt.setNClob(parameterIndex, p_b, p_c);
	}

	public void setNClob(int parameterIndex, NClob p_b) throws SQLException {
		m_stmt.setNClob(parameterIndex, p_b);
	}

	public void setNString(int parameterIndex, String p_b) throws SQLException {
		m_stmt.setNString(parameterIndex, p_b);
	}

	public void setNull(int parameterIndex, int p_b) throws SQLException {
		m_stmt.setNull(parameterIndex, p_b);
	}

	public void setNull(int parameterIndex, int p_b, String p_c) throws SQLException {
		m_stmt.setNull(parameterIndex, p_b, p_c);
	}

	public void setObject(int parameterIndex, Object p_b) throws SQLException {
		m_stmt.setObject(parameterIndex, p_b);
	}

	public void setObject(int parameterIndex, Object p_b, int p_c) throws SQLException {
		m_stmt.setObject(parameterIndex, p_b, p_c);
	}

	public void setObject(int parameterIndex, Object p_b, int p_c, int p_d) throws SQLException {
		m_stmt.setObject(parameterIndex, p_b, p_c, p_d);
	}

	public void setPoolable(boolean p_a) throws SQLException {
		m_stmt.setPoolable(p_a);
	}

	public void setQueryTimeout(int p_a) throws SQLException {
		m_stmt.setQueryTimeout(p_a);
	}

	public void setRef(int parameterIndex, Ref p_b) throws SQLException {
		m_stmt.setRef(parameterIndex, p_b);
	}

	public void setRowId(int parameterIndex, RowId p_b) throws SQLException {
		m_stmt.setRowId(parameterIndex, p_b);
	}

	public void setSQLXML(int parameterIndex, SQLXML p_b) throws SQLException {
		m_stmt.setSQLXML(parameterIndex, p_b);
	}

	public void setShort(int parameterIndex, short p_b) throws SQLException {
		m_stmt.setShort(parameterIndex, p_b);
	}

	public void setString(int parameterIndex, String p_b) throws SQLException {
		m_stmt.setString(parameterIndex, p_b);
	}

	public void setTime(int parameterIndex, Time p_b) throws SQLException {
		m_stmt.setTime(parameterIndex, p_b);
	}

	public void setTime(int parameterIndex, Time p_b, Calendar p_c) throws SQLException {
		m_stmt.setTime(parameterIndex, p_b, p_c);
	}

	public void setTimestamp(int parameterIndex, Timestamp p_b) throws SQLException {
		m_stmt.setTimestamp(parameterIndex, p_b);
	}

	public void setTimestamp(int parameterIndex, Timestamp p_b, Calendar p_c) throws SQLException {
		m_stmt.setTimestamp(parameterIndex, p_b, p_c);
	}

	public void setURL(int parameterIndex, URL p_b) throws SQLException {
		m_stmt.setURL(parameterIndex, p_b);
	}

	public void setUnicodeStream(int parameterIndex, InputStream p_b, int p_c) throws SQLException {
		m_stmt.setUnicodeStream(parameterIndex, p_b, p_c);
	}
}
