package com.bridelin.common.sql;

/**
 * Database-independent base of com.bridelin.common.sql.db2.ParameterMasterSql.
 */
public class ParameterMasterSql {
}
