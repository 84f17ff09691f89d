package com.bridelin.storageServer.userTemplates.sql;

/**
 * Database-independent base of com.bridelin.storageServer.userTemplates.sql.db2.NewUserTemplateSql.
 */
public class NewUserTemplateSql {
}
