package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.fileSystem.ByteWritingException;

import java.io.OutputStream;

/**
 * The bytes of a blob as the database stores them.
 */
public abstract class DBBinaryObjectStorage {
	protected JDBCConnection m_dbcon;

	/** writes up to p_maxLength bytes from p_fileStartPosition to p_out; returns how many */
	public abstract long getBytes(long p_fileStartPosition, OutputStream p_out, long p_maxLength) throws ByteWritingException;

	public abstract long getSize() throws InternalException;

	public abstract int getBytes(long p_fileStartPosition, byte p_bytes[], int p_arrayPosition, int p_maxLength) throws InternalException;

	public abstract void putBytes(long p_position, byte p_bytes[]) throws InternalException;
}
