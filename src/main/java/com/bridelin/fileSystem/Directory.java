/*
 * Models a collection in the file tree: it lists the readable children, adds files and
 * subcollections beneath itself and deletes its subtree. New entries take IDs from
 * SequenceGenerator. Their rows are written through the DirectoryEntrySql and RevisionSql classes
 * looked up on the context's connection.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.sql.DirectorySql;
import com.bridelin.fileSystem.sql.RevisionSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * A collection (FILE_TYPE_CODE 'D').
 */
public class Directory extends DirectoryEntry implements FileSystemDirectory {

	protected Directory(Context p_context, VirtualServer p_virtualServer, String p_permissions) {
		super(p_context, p_virtualServer, p_permissions);
	}

	protected Directory(Context p_context, VirtualServer p_virtualServer, JDBCResultSet p_rset) throws InternalException {
		super(p_context, p_virtualServer, p_rset);
	}

	public FileSystemEntry[] getReadableDirectoryContents(boolean p_cacheStreams) throws BridelinException {
		// Depth 1 under this collection's path asks FileSystem for the direct children that the
		// context user may read; the Vector is then copied into an array of exact size.
		Vector l_children = FileSystem.getReadableEntriesBelow(m_context, m_virtualServer, 1, m_name);
		FileSystemEntry[] l_return = new FileSystemEntry[l_children.size()];
		l_children.copyInto(l_return);
		return l_return;
	}

	/** adds file p_name holding p_bytes, with this collection's child-inherit ACL */
	public void createFile(String p_name, byte[] p_bytes, String p_contentType) throws InternalException {
		// The file row goes in first so that its ID exists for the version row; the blob then
		// holds the bytes, and version 1 links the two.
		int l_fileID = insertChild("F", p_name, p_bytes.length, p_contentType);
		int l_blobID = storeBlob(p_bytes);
		RevisionSql l_sql = (RevisionSql)getDBConnection().sqlClassLookup("com.bridelin.fileSystem.Revision");
		l_sql.insertRevision(getDBConnection(), SequenceGenerator.getRangeBegin("XYF_FILE_VERSIONS", 1), l_fileID, 1, l_blobID,
			ServletUtil.getGMT(), m_context.getContextUser().getInternalPrincipalID());
	}

	/** adds collection p_name, with this collection's child-inherit ACL */
	public void createDirectory(String p_name) throws InternalException {
		insertChild("D", p_name, 0, null);
	}

	private int insertChild(String p_type, String p_name, long p_size, String p_contentType) throws InternalException {
		int l_fileID = SequenceGenerator.getRangeBegin("XYF_FILES", 1);
		int l_user = m_context.getContextUser().getInternalPrincipalID();
		// A file starts at version 1 and a collection at 0; the value is passed as both the latest
		// and the highest version.
		int l_version = p_type.equals("D") ? 0 : 1;
		Timestamp l_now = ServletUtil.getGMT();
		// The root's name is "/", so its ID 0 selects an empty prefix: a child "docs" of the root
		// gets "/docs", and a child "a.txt" of "/docs" gets "/docs/a.txt" rather than a doubled
		// slash.
		getSql().commonInsertLogic(getDBConnection(), l_fileID, m_ID, p_type, (m_ID == 0 ? "" : m_name) + "/" + p_name,
			m_virtualServer.getID(), l_user, p_contentType, null, p_size, false, true, true, 0, null, l_now, l_user, l_now, l_user,
			false, false, false, l_version, -1, false, false, null, null, p_name, this, l_version, false, 0);
		return l_fileID;
	}

	/** locks the collection and all below it, then removes the entries deepest first */
	public void delete() throws BridelinException {
		DirectorySql l_sql = (DirectorySql)getDBConnection().sqlClassLookup("com.bridelin.fileSystem.Directory");
		l_sql.lockDBDepthInfinity(getDBConnection(), m_virtualServer.getID(), m_name);
		// Descending full path puts "/docs/a/b" before "/docs/a", so each entry's rows are removed
		// before those of the collection above it.
		Vector l_entries = FileSystem.query(m_context, m_virtualServer, 2, m_name, false, "XU.FULL_PATH DESC");
		for (int i = 0; i < l_entries.size(); i++) {
			((DirectoryEntry)l_entries.elementAt(i)).deleteRows();
		}
	}
}
