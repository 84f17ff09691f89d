package com.bridelin.storageServer.userTemplates.sql;

/**
 * Database-independent base of com.bridelin.storageServer.userTemplates.sql.db2.DirectoryTemplateSql.
 */
public class DirectoryTemplateSql {
}
