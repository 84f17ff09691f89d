package com.bridelin.security.api;

import com.bridelin.common.api.VirtualServer;

/**
 * Who makes a request, and on which virtual server.
 */
public interface Context {
	UserBase getContextUser();

	VirtualServer getVirtualServer();
}
