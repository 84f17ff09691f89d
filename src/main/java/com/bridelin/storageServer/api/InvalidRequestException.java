/*
 * Signals a badly formed request, such as a bad Depth header, with its context.
 */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/**
 * The request is badly formed.
 */
public class InvalidRequestException extends StorageServerException {
	public InvalidRequestException(String p_message, Context p_context) {
		super(p_message, p_context);
	}
}
