package com.bridelin.webdav.api;

import com.bridelin.common.api.BridelinException;

/**
 * A WebDAV request body or header could not be understood.
 */
public class BadRequestException extends BridelinException {
	public BadRequestException(String p_message) {
		super(p_message);
	}
}
