package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The versions of a file (XYF_FILE_VERSIONS); the DB2 class
 * com.bridelin.fileSystem.sql.db2.RevisionSql holds the rest.
 */
public abstract class RevisionSql {

	/** removes every version of a file, writing XYF_DELETE_HISTORY and releasing the blobs */
	public abstract void deleteRevisions(JDBCConnection p_dbcon, Timestamp p_deletionDate, int p_deletingUser, int p_fileID,
		String p_fullPath, int p_virtualServerID) throws InternalException;

	/** puts blob p_blobID into version p_revID in place of p_oldBlobID */
	public abstract void overlayRevision(JDBCConnection p_dbcon, int p_revID, int p_creatingUser, Timestamp p_creationDate,
		int p_blobID, int p_oldBlobID) throws InternalException;

	/** adds version p_version of file p_fileID, holding blob p_blobID */
	public void insertRevision(JDBCConnection p_dbcon, int p_fileVersionID, int p_fileID, int p_version, int p_blobID,
		Timestamp p_creationDate, int p_createdBy) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try {
			try {
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_FILE_VERSIONS"
					+ " (FILE_VERSION_ID, FILE_ID, VERSION, BLOB_ID, CREATION_DATE, CREATED_BY)"
					+ " VALUES (?, ?, ?, ?, ?, ?)");
				l_stmt.setInt(1, p_fileVersionID);
				l_stmt.setInt(2, p_fileID);
				l_stmt.setInt(3, p_version);
				l_stmt.setInt(4, p_blobID);
				l_stmt.setTimestamp(5, p_creationDate);
				l_stmt.setInt(6, p_createdBy);
				l_stmt.executeUpdate();
			}
			finally {
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se) {
			throw new InternalException("RevisionSql:45", l_se);
		}
	}
}
