package com.bridelin.security.api.sql;

/**
 * Database-independent base of com.bridelin.security.api.sql.db2.PrivateGroupSql.
 */
public class PrivateGroupSql {
}
