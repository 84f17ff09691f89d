package com.bridelin.fileSystem.sql;

/**
 * Database-independent base of com.bridelin.fileSystem.sql.db2.DirectorySizeManagerThreadSql.
 */
public class DirectorySizeManagerThreadSql {
}
