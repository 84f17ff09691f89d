package com.bridelin.util.api.sql;

/**
 * Database-independent base of com.bridelin.util.api.sql.db2.DigestAuthenticatorSql.
 */
public class DigestAuthenticatorSql {
}
