package com.bridelin.storageServer.smb.sql;

/**
 * Database-independent base of com.bridelin.storageServer.smb.sql.db2.SMBShareSql.
 */
public class SMBShareSql {
}
