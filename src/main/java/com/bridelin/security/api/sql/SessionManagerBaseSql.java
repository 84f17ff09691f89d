package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

/**
 * Database-independent base of com.bridelin.security.api.sql.db2.SessionManagerBaseSql.
 */
public abstract class SessionManagerBaseSql {

	/** the unexpired session with key p_sessionID: SESSION_ID, GROUP_DIGEST, PRINCIPAL_ID */
	public abstract JDBCResultSet find(JDBCConnection p_dbcon, String p_sessionID) throws InternalException;
}
