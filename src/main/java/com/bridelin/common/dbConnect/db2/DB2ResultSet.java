package com.bridelin.common.dbConnect.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.TimeZone;

public class DB2ResultSet extends JDBCResultSet {

	/** the column holds a blob id; the data is read through a DB2Blob */
	public DBBinaryObjectStorage getDBBinaryObjectStorage(int columnIndex) throws InternalException {
		try {
			int l_blobID = super.m_rset.getInt(columnIndex);
			return new DB2Blob(m_dbcon, l_blobID);
		}
		catch (SQLException l_sqe) {
			throw new InternalException("DB2ResultSet:10");
		}
	}

	/** returns the plain string value of the column */
	public String getUTF8String(int columnIndex) throws InternalException {
		// No conversion; returns the same value as getString.
		return getString(columnIndex);
	}

	/** DB2 requires getTimestamp to add the timezone diff back - override super.getTimestamp */
	public Timestamp getTimestamp(int columnIndex) throws InternalException {
		try {
			Timestamp l_return = super.m_rset.getTimestamp(columnIndex);
			if (l_return == null) return null;

			int l_offset = TimeZone.getDefault().getRawOffset();

			if (TimeZone.getDefault().inDaylightTime(l_return)) {
				l_offset += 60 * 60 * 1000;	// one hour in milliseconds
			}
		
			l_return.setTime(l_return.getTime() + l_offset);
			return l_return;
		}
		catch (SQLException l_se) {
			throw new InternalException("JDBCResultSet:86", l_se);
		}
	}

	protected DB2ResultSet(DB2Connection p_dbcon, Statement p_stmt, ResultSet p_rset) {
		super(p_stmt, p_rset);
		// Kept so that blobs read through this result set use the same DB2Connection.
		m_dbcon = p_dbcon;
	}

	private DB2Connection m_dbcon;

	private static final String RCSVersion = ClassVersionCache.addClass("$"+"Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/db2/DB2ResultSet.java,v 42.0 2003/12/05 01:58:16 devuser1 Exp $");
}
