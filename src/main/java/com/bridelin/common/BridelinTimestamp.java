package com.bridelin.common;

import java.sql.Timestamp;

/**
 * A timestamp of the server; DB2JDBCPreparedStatement binds a shifted copy of it
 * and leaves the instance itself untouched.
 */
public class BridelinTimestamp extends Timestamp {
	public BridelinTimestamp(long p_time) {
		super(p_time);
	}
}
