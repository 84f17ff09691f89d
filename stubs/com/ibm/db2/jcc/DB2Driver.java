/*
 * Stand-in for the IBM DB2 JDBC driver (DB2 itself cannot be had here).
 * It opens an H2 database in DB2 mode and hands it the work; DB2Translator
 * turns the DB2 forms that this project's SQL uses and H2 lacks into H2 SQL.
 * URL jdbc:db2://host:port/NAME opens H2 database NAME in the folder named by
 * system property db2.standin.dir (default target/db2, "mem" for memory);
 * system property db2.standin.init names a script run when NAME has no tables.
 */
package com.ibm.db2.jcc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		}
		catch (SQLException l_se) {
			throw new ExceptionInInitializerError(l_se);
		}
	}

	public Connection connect(String p_url, Properties p_info) throws SQLException {
		if (!acceptsURL(p_url)) return null;
		String l_name = p_url.substring(p_url.lastIndexOf('/') + 1);
		String l_dir = System.getProperty("db2.standin.dir", "target/db2");
		String l_h2url = "mem".equals(l_dir) ? "jdbc:h2:mem:" + l_name + ";DB_CLOSE_DELAY=-1"
			: "jdbc:h2:" + new File(l_dir, l_name).getAbsolutePath();
		Connection l_conn = new org.h2.Driver().connect(l_h2url + ";MODE=DB2", p_info);
		DB2Translator l_translator = new DB2Translator(l_conn);
		synchronized (DB2Driver.class) {
			String l_script = System.getProperty("db2.standin.init");
			if (l_script != null && !hasTables(l_conn)) {
				try {
					runScript(l_conn, l_translator, new String(Files.readAllBytes(Paths.get(l_script)), StandardCharsets.UTF_8));
				}
				catch (IOException l_ioe) {
					throw new SQLException("cannot read " + l_script, l_ioe);
				}
			}
		}
		l_translator.loadFunctions();
		return (Connection)Proxy.newProxyInstance(DB2Driver.class.getClassLoader(),
			new Class[] { Connection.class }, new ConnectionHandler(l_conn, l_translator));
	}

	private static boolean hasTables(Connection p_conn) throws SQLException {
		ResultSet l_rset = p_conn.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" });
		try {
			return l_rset.next();
		}
		finally {
			l_rset.close();
		}
	}

	/** runs the ';'-separated statements of a script, lines starting with -- left out */
	private static void runScript(Connection p_conn, DB2Translator p_translator, String p_script) throws SQLException {
		StringBuilder l_text = new StringBuilder();
		for (String l_line : p_script.split("\n")) {
			if (!l_line.trim().startsWith("--")) l_text.append(l_line).append('\n');
		}
		for (String l_sql : DB2Translator.split(l_text.toString(), ';')) {
			PreparedStatement l_stmt = prepare(p_conn, p_translator, l_sql);
			try {
				l_stmt.execute();
			}
			finally {
				l_stmt.close();
			}
		}
		p_conn.commit();
	}

	static PreparedStatement prepare(Connection p_conn, DB2Translator p_translator, String p_sql) throws SQLException {
		List<DB2Translator.Part> l_parts = p_translator.translate(p_sql);
		return (PreparedStatement)Proxy.newProxyInstance(DB2Driver.class.getClassLoader(),
			new Class[] { PreparedStatement.class }, new AtomicStatement(p_conn, l_parts));
	}

	/** hands every call to the H2 connection, but prepareStatement(String) goes through the translator */
	private static class ConnectionHandler implements InvocationHandler {
		private final Connection m_conn;
		private final DB2Translator m_translator;

		ConnectionHandler(Connection p_conn, DB2Translator p_translator) {
			m_conn = p_conn;
			m_translator = p_translator;
		}

		public Object invoke(Object p_proxy, Method p_method, Object[] p_args) throws Throwable {
			if (p_method.getName().equals("prepareStatement") && p_args.length == 1) {
				return prepare(m_conn, m_translator, (String)p_args[0]);
			}
			return AtomicStatement.call(m_conn, p_method, p_args);
		}
	}

	public boolean acceptsURL(String p_url) {
		return p_url != null && p_url.startsWith("jdbc:db2:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String p_url, Properties p_info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
