/*
 * Represents a file entry whose bytes live in blobs referenced by its version rows. overwrite
 * swaps the latest version's blob in place, and deletion removes the versions before the shared
 * entry rows.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.sql.RevisionSql;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.util.api.ServletUtil;

/**
 * A file (FILE_TYPE_CODE 'F'): its versions in XYF_FILE_VERSIONS hold its blobs.
 */
public class File extends DirectoryEntry implements FileSystemFile {

	protected File(Context p_context, VirtualServer p_virtualServer, JDBCResultSet p_rset) throws InternalException {
		super(p_context, p_virtualServer, p_rset);
	}

	/** puts p_bytes in place of the latest version's blob */
	public void overwrite(byte[] p_bytes, String p_contentType) throws InternalException {
		// The file row is locked before the latest version is read, so overwrites of the same file
		// queue on that database lock.
		lockDBRow();
		int l_versionID;
		int l_oldBlobID;
		JDBCResultSet l_rset = FileSystem.getLatestRevision(m_context, m_virtualServer, m_name);
		try {
			if (!l_rset.next()) throw new InternalException("File:30 - no version of " + m_name);
			// Column 25 holds the version ID and column 29 the blob ID of the latest version's
			// row.
			l_versionID = l_rset.getInt(25);
			l_oldBlobID = l_rset.getInt(29);
		}
		finally {
			l_rset.close();
		}
		m_lastUpdateDate = ServletUtil.getGMT();
		m_lastUpdatedBy = m_context.getContextUser().getInternalPrincipalID();
		RevisionSql l_sql = (RevisionSql)getDBConnection().sqlClassLookup("com.bridelin.fileSystem.Revision");
		// storeBlob runs as an argument, so the new blob is stored before the version is pointed
		// at it in place of the old one.
		l_sql.overlayRevision(getDBConnection(), l_versionID, m_lastUpdatedBy, m_lastUpdateDate, storeBlob(p_bytes), l_oldBlobID);
		m_fileSize = p_bytes.length;
		// A null content type keeps the current one; the new size, type and update fields reach
		// the database only through postChanges.
		if (p_contentType != null) m_contentType = p_contentType;
		postChanges();
	}

	/** removes the versions, writing XYF_DELETE_HISTORY, then the file's rows */
	public void delete() throws InternalException {
		deleteRows();
	}

	protected void deleteRows() throws InternalException {
		RevisionSql l_sql = (RevisionSql)getDBConnection().sqlClassLookup("com.bridelin.fileSystem.Revision");
		// Versions go first, then super.deleteRows removes the entry rows they refer to.
		l_sql.deleteRevisions(getDBConnection(), ServletUtil.getGMT(), m_context.getContextUser().getInternalPrincipalID(), m_ID,
			m_name, m_virtualServer.getID());
		super.deleteRows();
	}
}
