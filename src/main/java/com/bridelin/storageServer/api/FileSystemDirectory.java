package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/**
 * A collection.
 */
public interface FileSystemDirectory {
	/** the entries right below this collection that the context's user may read */
	FileSystemEntry[] getReadableDirectoryContents(boolean p_cacheStreams) throws BridelinException;
}
