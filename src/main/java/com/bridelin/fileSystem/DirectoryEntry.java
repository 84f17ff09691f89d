/*
 * Holds the state of one file or collection, loaded either from a row of the entry query or, for
 * the root, from given permissions alone. The static create picks the Directory or File subclass
 * by the type code. The subclasses change the fields and call postChanges to write them all back,
 * or call deleteRows to remove the rows. Every database call runs on the connection of the
 * ContextImpl behind m_context, with the SQL class looked up on it by name.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.sql.BinaryObjectSql;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.sql.Timestamp;

/**
 * A file or collection: its rows in XYF_FILES and XYF_URLS, and its permissions
 * (XYF_PERMISSIONS) for the user of its context.
 */
public abstract class DirectoryEntry implements FileSystemEntry {
	protected Context m_context;
	protected VirtualServer m_virtualServer;
	protected String m_type;
	/**
	 * The full path, such as "/docs/a.txt"; the root holds "/".
	 */
	protected String m_name;
	/**
	 * 0 for the root, which Directory.insertChild checks to build child paths; top-level entries
	 * carry 0 as m_parentID.
	 */
	protected int m_ID;
	protected int m_parentID;
	protected String m_contentType;
	protected int m_ownerPrincipalID;
	protected boolean m_revisionable;
	protected boolean m_ownerDeleteable;
	protected boolean m_ownerWriteable;
	protected Timestamp m_creationDate;
	protected int m_createdBy;
	protected Timestamp m_lastUpdateDate;
	protected int m_lastUpdatedBy;
	protected long m_fileSize;
	protected long m_quota;
	protected boolean m_logging;
	protected boolean m_hasLocks;
	protected boolean m_hasDeadProperties;
	protected int m_latestVersion;
	protected boolean m_quotaLocked;
	protected String m_trashCanPath;
	protected String m_preMoveName;
	/**
	 * Flags of XYF_PERMISSIONS for the context user; ContextImpl reads index 0 as read, 1 as write
	 * and 2 as delete, each granted by 'Y'.
	 */
	protected String m_permissions;
	protected int m_highestVersion;
	protected int m_versioningFlags;
	protected String m_contentLanguage;
	protected boolean m_ownerChildInheritDeleteable;
	protected boolean m_ownerChildInheritWriteable;
	protected String m_childInheritOnCreate;
	protected boolean m_hasSubscriptions;
	protected int m_pathID;

	/** the root directory, which has no row */
	protected DirectoryEntry(Context p_context, VirtualServer p_virtualServer, String p_permissions) {
		m_context = p_context;
		m_virtualServer = p_virtualServer;
		m_type = "D";
		m_name = "/";
		m_permissions = p_permissions;
		// m_ID, m_parentID and the other fields keep their Java defaults, so the root has ID 0 and
		// owner principal 0.
		m_creationDate = m_lastUpdateDate = new Timestamp(System.currentTimeMillis());
	}

	/** an entry from a row of DirectoryEntrySql.createDirEntQuerySql */
	protected DirectoryEntry(Context p_context, VirtualServer p_virtualServer, JDBCResultSet p_rset) throws InternalException {
		m_context = p_context;
		m_virtualServer = p_virtualServer;
		// Columns are read by fixed index, so they must match the column order of the entry query;
		// columns 14 and 24 are not read here, and any flag column other than "Y", including NULL,
		// becomes false.
		m_type = p_rset.getString(1);
		m_name = p_rset.getUTF8String(2);
		m_ID = p_rset.getInt(3);
		m_parentID = p_rset.getInt(4);
		m_contentType = p_rset.getString(5);
		m_ownerPrincipalID = p_rset.getInt(6);
		m_revisionable = "Y".equals(p_rset.getString(7));
		m_ownerDeleteable = "Y".equals(p_rset.getString(8));
		m_ownerWriteable = "Y".equals(p_rset.getString(9));
		m_creationDate = p_rset.getTimestamp(10);
		m_createdBy = p_rset.getInt(11);
		m_lastUpdateDate = p_rset.getTimestamp(12);
		m_lastUpdatedBy = p_rset.getInt(13);
		m_fileSize = p_rset.getLong(15);
		m_quota = p_rset.getLong(16);
		m_logging = "Y".equals(p_rset.getString(17));
		m_hasLocks = "Y".equals(p_rset.getString(18));
		m_hasDeadProperties = "Y".equals(p_rset.getString(19));
		m_latestVersion = p_rset.getInt(20);
		m_quotaLocked = "Y".equals(p_rset.getString(21));
		m_trashCanPath = p_rset.getUTF8String(22);
		m_preMoveName = p_rset.getUTF8String(23);
		m_permissions = p_rset.getString(25);
		m_highestVersion = p_rset.getInt(26);
		m_versioningFlags = p_rset.getInt(27);
		m_contentLanguage = p_rset.getString(28);
		m_ownerChildInheritDeleteable = "Y".equals(p_rset.getString(29));
		m_ownerChildInheritWriteable = "Y".equals(p_rset.getString(30));
		m_childInheritOnCreate = p_rset.getUTF8String(31);
		m_hasSubscriptions = "Y".equals(p_rset.getString(32));
		m_pathID = p_rset.getInt(33);
	}

	/** a Directory or a File, as FILE_TYPE_CODE of the row says */
	public static DirectoryEntry create(Context p_context, VirtualServer p_virtualServer, JDBCResultSet p_rset) throws InternalException {
		// Any type code other than "D", including NULL, yields a File.
		if ("D".equals(p_rset.getString(1))) return new Directory(p_context, p_virtualServer, p_rset);
		return new File(p_context, p_virtualServer, p_rset);
	}

	public int getID() {
		return m_ID;
	}

	public String getName() {
		return m_name;
	}

	public Context getContext() {
		return m_context;
	}

	public VirtualServer getVirtualServer() {
		return m_virtualServer;
	}

	public Timestamp getLastUpdateTimestamp() {
		return m_lastUpdateDate;
	}

	public Timestamp getCreationDate() {
		return m_creationDate;
	}

	public long getEntrySize() {
		return m_fileSize;
	}

	public String getContentType() {
		return m_contentType;
	}

	public String getPermissions() {
		return m_permissions;
	}

	public int getOwnerPrincipalID() {
		return m_ownerPrincipalID;
	}

	public boolean isOwnerWriteable() {
		return m_ownerWriteable;
	}

	public boolean isOwnerDeleteable() {
		return m_ownerDeleteable;
	}

	/** removes the entry and, for a collection, all below it */
	public abstract void delete() throws BridelinException;

	/** removes the rows of this entry alone */
	protected void deleteRows() throws InternalException {
		// File overrides this to remove its versions before calling here.
		getSql().commonDeleteLogic(getDBConnection(), m_ID);
	}

	public void lockDBRow() throws InternalException {
		// File.overwrite calls this first, so the row is locked before it reads the latest
		// version.
		getSql().lockDBRow(getDBConnection(), m_ID);
	}

	/** writes the fields back to XYF_FILES and XYF_URLS */
	protected void postChanges() throws InternalException {
		// Every field is written whether or not it changed, so callers set the fields they change
		// before calling; the base name is derived from m_name on each call.
		getSql().postChanges(getDBConnection(), m_name, m_parentID, m_contentType, m_contentLanguage, m_quota, m_type, m_fileSize,
			m_revisionable, m_ownerDeleteable, m_ownerWriteable, m_ownerChildInheritDeleteable, m_ownerChildInheritWriteable,
			m_childInheritOnCreate, m_lastUpdateDate, m_lastUpdatedBy, m_logging, m_hasLocks, m_hasDeadProperties, m_latestVersion,
			m_preMoveName, m_quotaLocked, m_trashCanPath, m_ownerPrincipalID, FileSystemUtil.getBaseName(m_name), m_ID, m_creationDate, m_createdBy,
			m_highestVersion, m_hasSubscriptions, m_versioningFlags, m_pathID);
	}

	/** stores p_bytes as a new blob and returns its ID */
	protected int storeBlob(byte[] p_bytes) throws InternalException {
		int l_blobID = SequenceGenerator.getRangeBegin("XYF_BLOBS", 1);
		BinaryObjectSql l_sql = (BinaryObjectSql)getDBConnection().sqlClassLookup("com.bridelin.fileSystem.BinaryObject");
		// The bytes go into the blob's storage before its XYF_BLOBS row is added with their length
		// as the size and a reference count of 1; a 10-byte array gives BLOB_SIZE 10.
		DBBinaryObjectStorage l_blob = l_sql.getBlob(getDBConnection(), l_blobID);
		l_blob.putBytes(0, p_bytes);
		l_sql.insertBinaryObject(getDBConnection(), l_blobID, p_bytes.length);
		return l_blobID;
	}

	protected JDBCConnection getDBConnection() {
		// The cast requires m_context to be a ContextImpl; after its commitContext or
		// rollbackContext this returns null.
		return ((ContextImpl)m_context).getDBConnection();
	}

	protected DirectoryEntrySql getSql() throws InternalException {
		// The DirectoryEntrySql is looked up on the connection at each call rather than kept.
		return (DirectoryEntrySql)getDBConnection().sqlClassLookup("com.bridelin.fileSystem.DirectoryEntry");
	}
}
