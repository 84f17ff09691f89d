package com.bridelin.storageServer.api;

/**
 * A name that is locked but holds nothing yet.
 */
public interface FileSystemNullResource {
}
