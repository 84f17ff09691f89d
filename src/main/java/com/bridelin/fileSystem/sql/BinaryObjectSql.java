package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The blobs that hold the files' bytes (XYF_BLOBS); the DB2 class
 * com.bridelin.fileSystem.sql.db2.BinaryObjectSql holds the rest.
 */
public abstract class BinaryObjectSql {

	/** the storage of blob p_blobID */
	public abstract DBBinaryObjectStorage getBlob(JDBCConnection p_dbcon, int p_blobID) throws InternalException;

	/** adds the row of a stored blob of p_size bytes, referenced once */
	public void insertBinaryObject(JDBCConnection p_dbcon, int p_blobID, long p_size) throws InternalException {
		PreparedStatement l_stmt = null;
		try {
			try {
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_BLOBS"
					+ " (BLOB_ID, BLOB_SIZE, DATA, REF_COUNT, BLOB_STATE)"
					+ " VALUES (?, ?, ?, 1, 'A')");
				l_stmt.setInt(1, p_blobID);
				l_stmt.setLong(2, p_size);
				l_stmt.setInt(3, p_blobID);
				l_stmt.executeUpdate();
			}
			finally {
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se) {
			throw new InternalException("BinaryObjectSql:40", l_se);
		}
	}
}
