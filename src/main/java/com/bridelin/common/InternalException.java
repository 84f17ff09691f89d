package com.bridelin.common;

import com.bridelin.common.api.BridelinException;

/**
 * An error inside the server, such as a failing SQL statement.
 */
public class InternalException extends BridelinException {
	public InternalException(String p_message) {
		super(p_message);
	}

	public InternalException(String p_message, Throwable p_cause) {
		super(p_message, p_cause);
	}
}
