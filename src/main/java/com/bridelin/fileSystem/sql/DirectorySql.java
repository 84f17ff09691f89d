package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;

/**
 * Database-independent base of com.bridelin.fileSystem.sql.db2.DirectorySql.
 */
public abstract class DirectorySql {

	/** locks the rows of a directory and of everything below it */
	public abstract void lockDBDepthInfinity(JDBCConnection p_dbcon, int p_vsID, String p_directoryName) throws InternalException;
}
