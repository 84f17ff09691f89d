package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

import java.sql.Timestamp;

/**
 * A file or collection as the storage server shows it.
 */
public interface FileSystemEntry {
	/** the full path, such as /a/b */
	String getName();

	Context getContext();

	VirtualServer getVirtualServer();

	Timestamp getLastUpdateTimestamp();

	long getEntrySize();
}
