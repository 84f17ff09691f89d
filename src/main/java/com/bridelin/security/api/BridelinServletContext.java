package com.bridelin.security.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The context of a request to a servlet.
 */
public interface BridelinServletContext extends HTTPContext {
	HttpServletRequest getHttpServletRequest();

	HttpServletResponse getHttpServletResponse();
}
