package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/**
 * Reading the request or writing the response failed.
 */
public class StorageServerIOException extends StorageServerException {
	public StorageServerIOException(String p_message, Throwable p_cause, Context p_context) {
		super(p_message, p_cause, p_context);
	}
}
