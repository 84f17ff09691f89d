package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Database-independent base of com.bridelin.security.api.sql.db2.PrivateGroupSql: the private
 * group that a directory ticket names.
 */
public class PrivateGroupSql {

	/**
	 * GROUP_PRINCIPAL_ID and its internal principal ID of the group with short ID p_shortID or group
	 * key p_groupKey that has not expired and has no password
	 */
	public JDBCResultSet findOpenGroup(JDBCConnection p_dbcon, String p_shortID, String p_groupKey) throws InternalException {
		PreparedStatement l_stmt = null;
		try {
			l_stmt = p_dbcon.prepareStatement("SELECT G.GROUP_PRINCIPAL_ID, L.INTERNAL_PRINCIPAL_ID"
				+ " FROM XY_PRIVATE_GROUPS G, XYF_PRINCIPAL_LOOKUPS L"
				+ " WHERE (G.SHORT_ID = ? OR G.GROUP_KEY = ?) AND G.PASSWORD IS NULL"
				+ " AND (G.EXPIRATION_DATE IS NULL OR G.EXPIRATION_DATE > ?)"
				+ " AND L.PRINCIPAL_ID = G.GROUP_PRINCIPAL_ID");
			l_stmt.setString(1, p_shortID);
			l_stmt.setString(2, p_groupKey);
			l_stmt.setTimestamp(3, ServletUtil.getGMT());
			return p_dbcon.getJDBCResultSet(l_stmt, l_stmt.executeQuery());
		}
		catch (SQLException l_se) {
			try {
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_se2) {}
			throw new InternalException("PrivateGroupSql:39", l_se);
		}
	}
}
