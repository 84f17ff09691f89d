package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

/**
 * Database-independent base of com.bridelin.storageServer.admin.sql.db2.BandwidthAdministratorSql.
 */
public abstract class BandwidthAdministratorSql {

	/** BANDWIDTH_QUOTA of the bandwidth row that applies to p_dir */
	public abstract JDBCResultSet getApplicableBandwidthQuota(JDBCConnection p_dbcon, String p_tlDir,
		String p_slDir, String p_dir, int p_virtualServerID) throws InternalException;
}
