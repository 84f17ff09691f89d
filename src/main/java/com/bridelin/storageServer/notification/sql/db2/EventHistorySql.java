/*
 * Uses the inherited event history SQL unchanged and only registers its version header with
 * ClassVersionCache at class load.
 */
package com.bridelin.storageServer.notification.sql.db2;

import com.bridelin.common.api.ClassVersionCache;

public class EventHistorySql extends com.bridelin.storageServer.notification.sql.EventHistorySql
{
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/notification/sql/db2/EventHistorySql.java,v 42.0 2003/12/05 01:58:33 tpike Exp $");
}
