package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/**
 * The context of one HTTP request; it ends with a commit or a rollback of its work.
 */
public interface HTTPContext extends Context {
	void commitContext() throws BridelinException;

	/** does nothing once the context has ended */
	void rollbackContext() throws BridelinException;
}
