package com.bridelin.storageServer.notification.sql;

/**
 * Database-independent base of com.bridelin.storageServer.notification.sql.db2.EventHistorySql.
 */
public class EventHistorySql {
}
