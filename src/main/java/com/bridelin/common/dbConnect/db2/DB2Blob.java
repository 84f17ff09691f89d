/*
 * Stores a binary stream as rows in XYF_BLOB_STORAGE keyed by blob id. Each row holds a chunk of
 * at most BLOCK_SIZE bytes and LAST_BYTE, the stream offset just past that chunk. putBytes appends
 * chunks and advances m_currentPosition, which starts at zero for each new instance, so writes
 * must arrive in order from offset zero. Both getBytes methods query the chunks whose end falls in
 * a window, ordered by LAST_BYTE, and copy the overlapping slice of each chunk into a stream or an
 * array. getSize reports the largest LAST_BYTE.
 */
package com.bridelin.common.dbConnect.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.fileSystem.ByteWritingException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DB2Blob extends DBBinaryObjectStorage {
	/**
	 * Keeps the connection in the inherited field and the id that selects this blob's rows;
	 * nothing is read until a get method runs.
	 */
	public DB2Blob(DB2Connection p_dbcon, int p_blobID) throws InternalException {
		super.m_dbcon = p_dbcon;
		m_blobID = p_blobID;
	}

	/** parameter contract - see DBBinaryObjectStorage */
	public long getBytes(long p_fileStartPosition, OutputStream p_out, long p_maxLength)
		 throws ByteWritingException
	{
		long l_currentPosition = p_fileStartPosition;
		int l_return = 0;
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			try {
				String l_cursorSQL = "SELECT LAST_BYTE, DATA"
					+ " FROM XYF_BLOB_STORAGE"
					+ " WHERE BLOB_ID = ?"
					+ " AND LAST_BYTE >= ?"
					+ " AND LAST_BYTE < ?"
					+ " ORDER BY BLOB_ID, LAST_BYTE ";

				l_stmt = super.m_dbcon.prepareStatement(l_cursorSQL);
				// Five rows per round trip, about 160000 bytes at the default BLOCK_SIZE of 32000.
				l_stmt.setFetchSize(5);
				l_stmt.setInt(1, m_blobID);
				l_stmt.setInt(2, (int)p_fileStartPosition);
				// upper bound reaches one block past the requested range
				l_stmt.setInt(3, (int)(p_fileStartPosition + p_maxLength + BLOCK_SIZE));

				int l_srcPosition = 0;
				int l_dstRemaining = (int)p_maxLength;
				int l_length = 0;
				byte l_bytes[] = null;

				l_rset = l_stmt.executeQuery();
				while (l_rset.next()) {
					int l_lastByte = l_rset.getInt(1);
					l_bytes = l_rset.getBytes(2);
					// A chunk covers the offsets from lastByte minus its length up to lastByte. So
					// the slice starts at the current position minus that first offset. For
					// example, lastByte 64000 with 32000 bytes and position 40000 gives a source
					// offset of 8000.
					l_srcPosition = (int)l_currentPosition - (l_lastByte - l_bytes.length);
					// Bytes left in this chunk from the current position: 64000 - 40000 = 24000 in
					// the example above.
					l_length = l_lastByte - (int)l_currentPosition;
					// The slice is capped at what the caller still wants, so the chunk from the
					// extra block in the window is only partly written.
					if (l_length > l_dstRemaining) {
						l_length = l_dstRemaining;
					}
					p_out.write(l_bytes, l_srcPosition, l_length);
					l_currentPosition += l_length;
					l_dstRemaining -= l_length;
					l_return += l_length;
					// Stops once the requested length has been written, leaving the remaining rows
					// unread.
					if (l_dstRemaining == 0) break;
				}
			}
			finally {
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se) {
			// The exception is given the count of bytes already written to p_out before the
			// failure.
			throw new ByteWritingException(l_return, l_se);
		}
		catch (IOException l_ie) {
			throw new ByteWritingException(l_return, l_ie);
		}
		return l_return;
	}

	/**
	 * get the size of the byte stream
	 */
	public long getSize()
		throws InternalException
	{
		try {
			PreparedStatement l_stmt = null;
			ResultSet l_rset = null;
			try {
				l_stmt = super.m_dbcon.prepareStatement("SELECT MAX(LAST_BYTE)"
					+ " FROM XYF_BLOB_STORAGE"
					+ " WHERE BLOB_ID = ?");
				l_stmt.setInt(1, m_blobID);
				l_rset = l_stmt.executeQuery();
				// MAX over no rows still returns one row holding SQL NULL, which getLong reads as
				// 0, so an empty blob reports size 0.
				if (l_rset.next()) {
					return l_rset.getLong(1);
				} else return 0;
			}
			finally {
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("DB2Blob:45", l_sqe);
		}
	}


	/** reads up to p_maxLength bytes starting at p_fileStartPosition into p_bytes at p_arrayPosition */
	public int getBytes(long p_fileStartPosition, byte p_bytes[], int p_arrayPosition, int p_maxLength)
		throws InternalException
	{
		long l_currentPosition = p_fileStartPosition;
		int l_return = 0;
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try {
			try {
				String l_cursorSQL = "SELECT LAST_BYTE, DATA"
					+ " FROM XYF_BLOB_STORAGE"
					+ " WHERE BLOB_ID = ?"
					+ " AND LAST_BYTE > ?"
					+ " AND LAST_BYTE < ?"
					+ " ORDER BY BLOB_ID, LAST_BYTE ";

				l_stmt = super.m_dbcon.prepareStatement(l_cursorSQL);
				l_stmt.setInt(1, m_blobID);
				// Uses LAST_BYTE > start, so a chunk ending exactly at the start offset, which
				// holds none of the requested bytes, is not fetched.
				l_stmt.setInt(2, (int)p_fileStartPosition);
				l_stmt.setInt(3, (int)(p_fileStartPosition + p_maxLength + BLOCK_SIZE));

				int l_dstPosition = p_arrayPosition;
				int l_dstRemaining = p_maxLength;
				int l_length = 0;
				byte l_bytes[] = null;

				l_rset = l_stmt.executeQuery();
				while (l_rset.next()) {
					int l_lastByte = l_rset.getInt(1);
					l_bytes = l_rset.getBytes(2);

					// Same slice arithmetic as the stream variant: the current position minus the
					// chunk's first offset.
					int l_srcPosition = (int)l_currentPosition - (l_lastByte - l_bytes.length);

					l_length = l_lastByte - (int)l_currentPosition;
					if (l_length > l_dstRemaining) {
						l_length = l_dstRemaining;
					}

					// The destination index advances with each chunk, so consecutive chunks land
					// back to back from p_arrayPosition.
					System.arraycopy(l_bytes, l_srcPosition, p_bytes, l_dstPosition, l_length);

					l_currentPosition += l_length;
					l_dstPosition += l_length;
					l_dstRemaining -= l_length;
					l_return += l_length;
					if (l_dstRemaining == 0) break;
				}
				// Returning from inside the try still runs the finally, which closes the result
				// set and statement first.
				return l_return;
			}
			finally {
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se) {
			throw new InternalException("DB2Blob:205", l_se);
		}
	}

	/**
	 * appends p_bytes in blocks of at most BLOCK_SIZE
	 * p_position must be m_currentPosition
	 */
	public void putBytes(long p_position, byte p_bytes[])
		throws InternalException
	{
		// The connection is flagged as needing a commit before any insert, even when the position
		// check below throws.
		super.m_dbcon.setNeedToCommit(true);
		PreparedStatement l_stmt = null;
		try {
			try {
				if (p_position == m_currentPosition) {
					// Start off with first block in p_bytes
					int l_start  = 0;
					int l_end    = p_bytes.length;
					int l_length = 0;

					l_stmt = super.m_dbcon.prepareStatement("INSERT INTO XYF_BLOB_STORAGE"
						+ " (BLOB_ID, LAST_BYTE, DATA)"
						+ " VALUES (?, ?, ?) ");

					// The blob id is bound once and reused for every row inserted by the loop.
					l_stmt.setInt(1, m_blobID);
					byte l_bytes[] = null;
					// Splits p_bytes into BLOCK_SIZE chunks plus a shorter last one. For example,
					// 70000 bytes at position 0 give rows with LAST_BYTE 32000, 64000 and 70000.
					// An empty array inserts no rows.
					while (l_start < l_end) {
						if ((l_end - l_start) < BLOCK_SIZE) {
							l_length = l_end - l_start;
							l_bytes = new byte[l_length];
							System.arraycopy(p_bytes, l_start, l_bytes, 0, l_length);
						} else {
							// This statement creates the array of bytes to add.
							// System.arraycopy pulls the bytes out of p_bytes
							l_length = DB2Blob.BLOCK_SIZE;
							l_bytes = new byte[DB2Blob.BLOCK_SIZE];
							System.arraycopy(p_bytes, l_start, l_bytes, 0, l_length);
						}
						// LAST_BYTE is the end offset of this chunk in the whole stream, which is
						// the value the readers match against.
						l_stmt.setInt(2, m_currentPosition + l_start + l_length);
						l_stmt.setBytes(3, l_bytes);
						l_stmt.execute();
						l_start += l_length;
					}
					// The next append must start here; the value is narrowed to int like every
					// position in this class.
					m_currentPosition = (int)(p_position + p_bytes.length);
				}
				else {
					// writes at any other position are not supported
					throw new InternalException("DB2Blob:272 - not yet implemented");
				}
			}
			finally {
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_se) {
			throw new InternalException("DB2Blob:271", l_se);
		}
	}

	/**
	 * Size of each written chunk, and also the extra margin added to the upper bound of every read
	 * window.
	 */
	protected static int BLOCK_SIZE      = 32000;
	protected static int WRITE_BLOCKS    = 1;
	/**
	 * Evaluated once when the class loads, so later changes to BLOCK_SIZE or WRITE_BLOCKS do not
	 * update it.
	 */
	protected static int PREFERRED_ARRAY_SIZE = WRITE_BLOCKS * BLOCK_SIZE;

	/**
	 * Offset where the next append must begin; it is kept only in this instance and starts at 0.
	 */
	private int m_currentPosition;
	private int m_blobID;

	private static final String RCSVersion = ClassVersionCache.addClass("$"+"Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/db2/DB2Blob.java,v 42.0 2003/12/05 01:58:16 devuser1 Exp $");
}
