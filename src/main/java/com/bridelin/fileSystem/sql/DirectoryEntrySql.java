/*
 * Declares the SQL operations on directory-entry rows that DirectoryEntry and its subclasses call,
 * leaving most of them abstract for a database-specific subclass, and implements the permissions
 * lookup itself. Callers get an instance through JDBCConnection.sqlClassLookup and pass the
 * connection to every method, so each statement runs on the caller's connection.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * The rows of the directory entries (XYF_FILES, XYF_URLS, XYF_ENTRY_ACLS); the DB2 class
 * com.bridelin.fileSystem.sql.db2.DirectoryEntrySql holds the rest.
 */
public abstract class DirectoryEntrySql {

	/**
	 * Directory.insertChild passes the new ID, the parent's ID and the full path here, with itself
	 * as p_inheritAceFromEntry.
	 */
	public abstract void commonInsertLogic(JDBCConnection p_dbcon, int p_fileID, int p_parentID, String p_type, String p_direntName,
		int p_virtualServer, int p_ownerPrincipalID, String p_contentType, String p_contentLanguage, long p_fileSize,
		boolean p_revisionable, boolean p_ownerChildInheritDeleteable, boolean p_ownerChildInheritWriteable, int p_versioningFlags,
		String p_childInheritOnCreate, Timestamp p_creationDate, int p_createdBy, Timestamp p_lastUpdateDate, int p_lastUpdatedBy,
		boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProperties, int p_latestVersion, long p_quota, boolean p_quotaLocked,
		boolean p_move, String p_preMoveName, String p_trashCanPath, String p_fileName, DirectoryEntry p_inheritAceFromEntry,
		int p_highestVersion, boolean p_hasSubscriptions, int p_pathID) throws InternalException;

	/**
	 * Removes the entry rows of one file; File.deleteRows removes its versions before this is
	 * reached through DirectoryEntry.deleteRows.
	 */
	public abstract void commonDeleteLogic(JDBCConnection p_dbcon, int p_fileID) throws InternalException;

	public abstract String createDirEntQuerySql(int p_type, Vector p_inlineViews, String p_from, String p_where, String p_orderBy,
		boolean p_lockDBRow, int p_limit, JDBCConnection p_dbcon);

	/**
	 * ContextImpl.isEntryReadable applies the same condition in Java to entries already loaded.
	 */
	public abstract String getReadableOnlyWhere();

	public abstract String getDepthAndFullPathWhere(int p_depth, String p_fullPath);

	public abstract JDBCResultSet getDirectoryEntryWithRevisionFromFullPath(JDBCConnection p_dbcon, int p_virtualServer, String p_href,
		String p_rootDir, String p_secondLevelDir, int p_revision, int p_accessingUserPrincipalID) throws InternalException;

	/**
	 * Receives every field of a DirectoryEntry from its postChanges, so an implementation gets the
	 * whole state and not only what changed.
	 */
	public abstract void postChanges(JDBCConnection p_dbcon, String p_direntName, int p_parentID, String p_contentType,
		String p_contentLanguage, long p_quota, String p_type, long p_fileSize, boolean p_revisionable, boolean p_ownerDeleteable,
		boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable, boolean p_ownerChildInheritWriteable,
		String p_childInheritOnCreate, Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_logging, boolean p_hasLocks,
		boolean p_hasDeadProperties, int p_latestVersion, String p_preMoveName, boolean p_quotaLocked, String p_trashCanPath,
		int p_ownerPrincipalID, String p_fileName, int p_ID, Timestamp p_creationDate, int p_createdBy, int p_highestVersion,
		boolean p_hasSubscriptions, int p_flags, int p_pathID) throws InternalException;

	public abstract void lockDBRow(JDBCConnection p_dbcon, int p_fileID) throws InternalException;

	/** XYF_PERMISSIONS of p_fileID for p_principalID; the root directory, which has no row, has ID 0 */
	public String getPermissions(JDBCConnection p_dbcon, int p_fileID, int p_principalID) throws InternalException {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			try {
				// The "+0" gives each parameter marker a numeric type, which DB2 cannot infer for
				// an untyped marker passed to a function; the function's result is selected from
				// BRIDELIN_DUAL.
				l_stmt = p_dbcon.prepareStatement("SELECT XYF_PERMISSIONS(?+0, ?+0) FROM BRIDELIN_DUAL");
				l_stmt.setInt(1, p_fileID);
				l_stmt.setInt(2, p_principalID);
				l_rset = l_stmt.executeQuery();
				l_rset.next();
				// The result is the flag string that ContextImpl indexes; for the root, p_fileID 0
				// selects the ACL stored under FILE_ID 0.
				return l_rset.getString(1);
			}
			finally {
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se) {
			throw new InternalException("DirectoryEntrySql:65", l_se);
		}
	}
}
