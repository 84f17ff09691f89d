package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.Timestamp;

/**
 * Database-independent base of com.bridelin.fileSystem.sql.db2.BandwidthUsedListenerSql.
 */
public abstract class BandwidthUsedListenerSql {

	/** adds p_amount bytes to the bandwidth row that applies to p_fullFilePath, starting a new period when the last has ended */
	public abstract void fileSystemBandwidth(JDBCConnection p_dbcon, Timestamp p_rightNow, int p_bandwidthInterval, long p_amount,
		int p_virtualServer, String p_tlDir, String p_slDir, String p_fullFilePath) throws InternalException;
}
