package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;

/**
 * Writing the bytes of a blob failed after p_bytesWritten bytes.
 */
public class ByteWritingException extends InternalException {
	public ByteWritingException(int p_bytesWritten, Throwable p_cause) {
		super("ByteWritingException - failed after " + p_bytesWritten + " bytes", p_cause);
	}
}
