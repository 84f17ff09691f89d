/*
 * Runs the query that UserBase.find reads, joining each user row to its principal lookup row.
 */
package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The users (IDG_USERS); the DB2 class com.bridelin.security.api.sql.db2.UserBaseSql holds the rest.
 */
public class UserBaseSql {

	/** DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE and the internal principal ID of user p_principalID */
	public JDBCResultSet getUser(JDBCConnection p_dbcon, String p_principalID) throws InternalException {
		PreparedStatement l_stmt = null;
		try {
			l_stmt = p_dbcon.prepareStatement("SELECT U.DATE_TIME_FORMAT_MASK, U.TIMEZONE_ID, U.LANGUAGE_CODE, L.INTERNAL_PRINCIPAL_ID"
				+ " FROM IDG_USERS U, XYF_PRINCIPAL_LOOKUPS L"
				+ " WHERE U.PRINCIPAL_ID = ? AND L.PRINCIPAL_ID = U.PRINCIPAL_ID");
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
			// On success the statement is not closed here; it is handed over together with the
			// result set.
			return p_dbcon.getJDBCResultSet(l_stmt, l_stmt.executeQuery());
		}
		catch (SQLException l_se) {
			// On failure no result set will carry the statement, so it is closed here. A close
			// error is dropped so that the original SQLException is the one reported.
			try {
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_se2) {}
			throw new InternalException("UserBaseSql:30", l_se);
		}
	}
}
