package com.bridelin.security.api.sql;

import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.util.XSSLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database-independent base of com.bridelin.security.api.sql.db2.GlobalGroupSql.
 */
public class GlobalGroupSql {

	/** closes the result set and the statement, either of which may be null */
	protected void jdbcCleanup(JDBCConnection p_dbcon, Statement p_stmt, ResultSet p_rset) {
		try {
			try {
				if (p_rset != null) p_rset.close();
			}
			finally {
				if (p_stmt != null) p_stmt.close();
			}
		}
		catch (SQLException l_se) {
			XSSLog.logException(31, "GlobalGroupSql:30", l_se);
		}
	}
}
