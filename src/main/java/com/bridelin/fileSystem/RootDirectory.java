package com.bridelin.fileSystem;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * The root collection / of a virtual server: ID 0, no row of its own; its ACL is
 * XYF_ENTRY_ACLS FILE_ID 0, and top-level entries have PARENT_ID 0.
 */
public class RootDirectory extends Directory {
	public RootDirectory(Context p_context, VirtualServer p_virtualServer, String p_permissions) {
		super(p_context, p_virtualServer, p_permissions);
	}
}
