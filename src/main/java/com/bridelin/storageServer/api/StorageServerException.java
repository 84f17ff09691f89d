/*
 * Base for failed storage server requests. Both constructors take a context, but neither stores
 * it.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * A request to the storage server failed.
 */
public class StorageServerException extends BridelinException {
	public StorageServerException(String p_message, Throwable p_cause, Context p_context) {
		super(p_message, p_cause);
	}

	public StorageServerException(String p_message, Context p_context) {
		super(p_message);
	}
}
