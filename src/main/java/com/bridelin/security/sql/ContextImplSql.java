package com.bridelin.security.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

/**
 * Database-independent base of com.bridelin.security.sql.db2.ContextImplSql.
 */
public abstract class ContextImplSql {

	/** PERIOD_START, BYTES_THIS_PERIOD, BYTES_TOTAL of the bandwidth row that applies to p_dir */
	public abstract JDBCResultSet isBandwidthAvailable(JDBCConnection p_dbcon, String p_tlDir, String p_slDir,
		String p_dir, int p_virtualServer) throws InternalException;
}
