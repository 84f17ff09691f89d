/*
 * Wraps a driver prepared statement so setTimestamp binds a value shifted back by the default
 * timezone's offset. DB2ResultSet.getTimestamp adds the same offset when reading.
 */
package com.bridelin.common.dbConnect.db2;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;

public class DB2JDBCPreparedStatement extends JDBCPreparedStatement {
	public DB2JDBCPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon, boolean p_namedStatement) {
		super(p_stmt, p_sql, p_dbcon, p_namedStatement);
	}

	/** DB2 requires setTimestamp to subtract timezone diff - override super.setTimestamp */
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		Timestamp l_set = null;

		// A null timestamp is bound as null, with no shift.
		if (x == null) {
			l_set = null;
		}
		else {
			// The raw offset gains one hour when the value falls in daylight time. For example, a
			// raw offset of +1h in summer gives 2h, so 12:00 is bound as 10:00.
			int l_offset = TimeZone.getDefault().getRawOffset();

			if (TimeZone.getDefault().inDaylightTime(x)) {
				l_offset += 60 * 60 * 1000;	// one hour in milliseconds
			}
			// the caller's timestamp is left untouched; a shifted copy is bound instead
			l_set = new Timestamp(x.getTime() - l_offset);
		}
		// Binds on the wrapped driver statement directly.
		super.m_stmt.setTimestamp(parameterIndex, l_set);
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$"+"Header: /usr/cvs/wfs42/com/bridelin/common/dbConnect/db2/DB2JDBCPreparedStatement.java,v 42.0 2003/12/05 01:58:16 devuser1 Exp $");
}
