package com.bridelin.common.api.sql;

/**
 * Database-independent base of com.bridelin.common.api.sql.db2.LanguageSql.
 */
public class LanguageSql {
}
