/*
 * Opens a DB2 JDBC connection for a named pool and adapts the shared JDBC layer to DB2. Outside
 * two system pools it declares a session temporary table for full-text search. It wraps prepared
 * statements so timestamps are shifted by the timezone offset, and it builds DB2ResultSet wrappers
 * for results. It also resolves a class name to a DB2-specific SQL helper object. A static name
 * map filled when the class loads is checked first, then the superclass lookup. Each object found
 * is cached in a static table shared by all connections.
 */
package com.bridelin.common.dbConnect.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.util.XSSLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;

public class DB2Connection extends JDBCConnection {

	/**
	 * Maps a class name to the name of its DB2 helper class. It is assigned by the static block
	 * even when that block fails partway, holding only the entries added before the failure.
	 */
	static private HashMap m_db2ClassNames;

	/**
	 * Result sets from this connection read blob columns through DB2Blob and shift timestamps back
	 * by the timezone offset.
	 */
	public JDBCResultSet getJDBCResultSet(Statement p_stmt, ResultSet p_rset) {
		return new DB2ResultSet(this, p_stmt, p_rset);
	}

	/**
	 * creates an bridelin-type connection that is built on an SQL connection
	 */
	public DB2Connection(String p_poolIDString, Integer p_poolID, String p_JDBCConnectionURL, String p_dbUserName, String p_dbPassword)
		throws SQLException
	{
		super.m_poolIDString = p_poolIDString;
		super.m_poolID       = p_poolID;
		super.m_created      = System.currentTimeMillis();
		// The pool fields and creation time are set before the driver connection is opened.
		super.m_conn         = DriverManager.getConnection(p_JDBCConnectionURL, p_dbUserName, p_dbPassword);

		// Read committed isolation for all work on this connection.
		super.m_conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

		// every pool except the system pools gets the full text search temporary table
		if( !p_poolIDString.equals("BRIDELIN_POOL") && !p_poolIDString.equals("ParameterMaster") ) {
			Statement l_stmt = null;

			try
			{
				l_stmt = super.m_conn.createStatement();
				// A declared global temporary table is private to this connection's session. ON
				// COMMIT DELETE ROWS empties it at each commit, which is why cleanupTemporaryTable
				// has nothing to do.
				l_stmt.execute
				(
					"DECLARE GLOBAL TEMPORARY TABLE SESSION.XYF_FULL_TEXT_SEARCH_TEMP"
					+ "("
					+	"QUERY_ID INT NOT NULL, "
					+	" VIRTUAL_SERVER INT NOT NULL, "
					+	" FULL_PATH VARCHAR(2000) NOT NULL "
					+ ") ON COMMIT DELETE ROWS "
				);
			}
			catch (SQLException l_se)
			{
				// If the declaration fails, the driver connection is closed before the exception
				// is rethrown, so the caller never receives a half-set-up connection.
				super.m_conn.close();
				throw l_se;
			}
			finally
			{
				if (l_stmt != null) l_stmt.close();
			}
		}
		// Commits so the connection is handed out with no open transaction.
		super.m_conn.commit();
	}

	public String initializeTemporaryTable(String p_name, int p_uniqueID)
		throws InternalException
	{

		// Ignores both arguments and returns the single session table name; that table exists only
		// on connections outside the two system pools.
		return SEARCH_TEMP_TABLE_NAME;

	}
	/**
	 * nothing to do - the temporary table's rows are deleted on commit
	 */
	public void cleanupTemporaryTable(String p_name, int p_uniqueID)
		throws InternalException
	{
		return;
	}
	/**
	 * rolls back uncommitted work before closing
	 */
	public void close()
		throws SQLException
	{
		// Rolls back only while the connection is open, discarding any work not committed before
		// super.close runs.
		if (!super.m_conn.isClosed()) {
			super.m_conn.rollback();
		}
		super.close();
	}


	/**
	 * prepares a statement without going through super.prepareStatement
	 */
	public java.sql.PreparedStatement prepareStatementNoCache(String sql) throws SQLException {
		// Wraps the driver statement directly as a non-named DB2JDBCPreparedStatement and calls
		// doOpenCursorsTrace on it, without passing through super.prepareStatement.
		PreparedStatement l_pstmt = createPreparedStatement(super.m_conn.prepareStatement(sql), sql, this, false);
		((JDBCPreparedStatement)l_pstmt).doOpenCursorsTrace();
		return l_pstmt;
	}

	/**
	 * override super.prepareStatement to filter 'BEGIN'
	 */
	public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
		// Only text that starts exactly with "BEGIN ATOMIC" takes the direct path. A leading space
		// or lowercase letters send the statement to super.prepareStatement.
		if (sql.startsWith("BEGIN ATOMIC")) {
			PreparedStatement l_pstmt = createPreparedStatement(super.m_conn.prepareStatement(sql), sql, this, false);
			((JDBCPreparedStatement)l_pstmt).doOpenCursorsTrace();
			return l_pstmt;
		} else {
			return super.prepareStatement(sql);
		}
	}

	/**
	 * DB2 has its own HashMap - override super.sqlClassLookup
	 */
	public Object sqlClassLookup(String p_className)
		throws InternalException
	{
		// Checks the shared cache first; a miss goes to loadClass, which fills the cache, so later
		// lookups of the same name return the same object.
		Object l_return = m_db2Classes.get(p_className);
		if(l_return == null) l_return = loadClass(p_className);
		return l_return;
	}

	/**
	 * DB2 requires setTimestamp to subtract timezone diff - override super.createPreparedStatement
	 */
	protected PreparedStatement createPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon, boolean p_namedStatement) {
		// Used by both direct paths above; the returned wrapper shifts values passed to
		// setTimestamp.
		return new DB2JDBCPreparedStatement(p_stmt, p_sql, p_dbcon, p_namedStatement);
	}

	/**
	 * Cache of helper objects by class name, shared by all DB2 connections.
	 */
	static private Hashtable m_db2Classes = new Hashtable(101);
	/**
	 * Must match the table name declared in the constructor.
	 */
	private static final String SEARCH_TEMP_TABLE_NAME = "SESSION.XYF_FULL_TEXT_SEARCH_TEMP";

	static {
		HashMap l_hash = new HashMap(20);
		try {
			// Loads the DB2 driver class so DriverManager can find it. If this throws, no override
			// entries are added and every lookup falls back to the superclass.
			Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance();
			l_hash.put("com.bridelin.common.api.Language",     "com.bridelin.common.api.sql.db2.LanguageSql");
			l_hash.put("com.bridelin.common.ParameterMaster", "com.bridelin.common.sql.db2.ParameterMasterSql");
			l_hash.put("com.bridelin.common.VirtualServerImpl", "com.bridelin.common.sql.db2.VirtualServerImplSql");
			l_hash.put("com.bridelin.fileSystem.BandwidthUsedListener", "com.bridelin.fileSystem.sql.db2.BandwidthUsedListenerSql");
			l_hash.put("com.bridelin.fileSystem.CommentImpl",   "com.bridelin.fileSystem.sql.db2.CommentImplSql");
			l_hash.put("com.bridelin.fileSystem.Directory",     "com.bridelin.fileSystem.sql.db2.DirectorySql");
			l_hash.put("com.bridelin.fileSystem.DirectoryEntry","com.bridelin.fileSystem.sql.db2.DirectoryEntrySql");
			l_hash.put("com.bridelin.fileSystem.DirectorySizeManagerThread","com.bridelin.fileSystem.sql.db2.DirectorySizeManagerThreadSql");
			l_hash.put("com.bridelin.fileSystem.StorageThread", "com.bridelin.fileSystem.sql.db2.StorageThreadSql");
			l_hash.put("com.bridelin.fileSystem.BinaryObject",  "com.bridelin.fileSystem.sql.db2.BinaryObjectSql");
			l_hash.put("com.bridelin.fileSystem.Revision",      "com.bridelin.fileSystem.sql.db2.RevisionSql");
			l_hash.put("com.bridelin.fileSystem.properties",    "com.bridelin.fileSystem.properties.sql.db2.DaslSql");
			l_hash.put("com.bridelin.fileSystem.properties.DeadProperty", "com.bridelin.fileSystem.properties.sql.db2.DeadPropertySql");
			l_hash.put("com.bridelin.fileSystem.properties.InlineView",   "com.bridelin.fileSystem.properties.sql.db2.InlineViewDaslSql");
			l_hash.put("com.bridelin.security.api.SessionManagerBase",    "com.bridelin.security.api.sql.db2.SessionManagerBaseSql");
			l_hash.put("com.bridelin.security.api.GlobalGroup",           "com.bridelin.security.api.sql.db2.GlobalGroupSql");
			l_hash.put("com.bridelin.security.api.PrivateGroup",          "com.bridelin.security.api.sql.db2.PrivateGroupSql");
			l_hash.put("com.bridelin.security.api.UserBase",              "com.bridelin.security.api.sql.db2.UserBaseSql");
			l_hash.put("com.bridelin.security.ContextImpl",               "com.bridelin.security.sql.db2.ContextImplSql");
			l_hash.put("com.bridelin.storageServer.admin.api.BandwidthAdministrator", "com.bridelin.storageServer.admin.sql.db2.BandwidthAdministratorSql");
			l_hash.put("com.bridelin.storageServer.admin.api.SMBShare",               "com.bridelin.storageServer.smb.sql.db2.SMBShareSql");
			l_hash.put("com.bridelin.storageServer.api.directoryService.Domain",      "com.bridelin.storageServer.directoryService.sql.db2.DomainSql");
			l_hash.put("com.bridelin.storageServer.notification.SubscriptionManager", "com.bridelin.storageServer.notification.sql.db2.SubscriptionManagerSql");
			l_hash.put("com.bridelin.storageServer.notification.EventHistory",        "com.bridelin.storageServer.notification.sql.db2.EventHistorySql");
			l_hash.put("com.bridelin.storageServer.api.userTemplates.DirectoryTemplate",     "com.bridelin.storageServer.userTemplates.sql.db2.DirectoryTemplateSql");
			l_hash.put("com.bridelin.storageServer.api.userTemplates.NewUserTemplate",       "com.bridelin.storageServer.userTemplates.sql.db2.NewUserTemplateSql");
			l_hash.put("com.bridelin.storageServer.api.userTemplates.PermissionsTemplate",   "com.bridelin.storageServer.userTemplates.sql.db2.PermissionsTemplateSql");
			l_hash.put("com.bridelin.util.api.DigestAuthenticator",           "com.bridelin.util.api.sql.db2.DigestAuthenticatorSql");
			l_hash.put("com.bridelin.webdav.dasl.api.DaslStatement",          "com.bridelin.webdav.dasl.api.sql.db2.DaslStatementSql");
                        l_hash.put("com.bridelin.fileSystem.Lock",                        "com.bridelin.fileSystem.sql.db2.LockSql");
		} 
		catch (Exception l_e) {
			// The exception is logged and not rethrown, so class loading continues with whatever
			// entries were added.
			XSSLog.logException(0, "DB2Connection:190", "Failed to load up hashtable with our override values", l_e);
		}

		m_db2ClassNames = l_hash;
	}

	/**
	 * attempt to load SQL Class - do not access directly, if possible, go through sqlClassLookup
	 */
	private Object loadClass(String p_className)
		throws InternalException
	{
		Object l_return = null;
		try {
			// A mapped name is instantiated reflectively with its no-argument constructor.
			String l_sqlClassName = (String)m_db2ClassNames.get(p_className);
			if (l_sqlClassName != null) l_return = Class.forName(l_sqlClassName).newInstance();

			// lookup in super's HashTable
			if (l_return == null) l_return = super.sqlClassLookup(p_className);
			// Neither the DB2 map nor the superclass produced an object for this name.
			if (l_return == null) {
				throw new InternalException("DB2Connection:157");
			}
			// if the sql object has been found then we must be good, so add it to the hashmap
			m_db2Classes.put(p_className, l_return);
			return l_return;

		} 
		catch (Exception l_e) {
			// Any failure, including an unknown class name or a constructor error, is reported as
			// an InternalException wrapping the cause.
			throw new InternalException("DB2Connection:165", l_e);
		}
	}



	private static final String RCSVersion = ClassVersionCache.addClass("$"+"Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/db2/DB2Connection.java,v 42.14 2005/04/19 20:38:49 devuser2 Exp $");
}
