package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/**
 * A change of users, groups or permissions failed.
 */
public class WFSSecurityException extends BridelinException {
	public WFSSecurityException(String p_message) {
		super(p_message);
	}

	public WFSSecurityException(String p_message, Throwable p_cause) {
		super(p_message, p_cause);
	}
}
