package com.bridelin.storageServer.directoryService.sql;

/**
 * Database-independent base of com.bridelin.storageServer.directoryService.sql.db2.DomainSql.
 */
public class DomainSql {
}
