package com.bridelin.webdav.dasl.api.sql;

/**
 * Database-independent base of com.bridelin.webdav.dasl.api.sql.db2.DaslStatementSql.
 */
public class DaslStatementSql {
}
