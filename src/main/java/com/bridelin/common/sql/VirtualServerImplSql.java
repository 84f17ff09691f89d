package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The virtual servers and their network addresses; the DB2 class
 * com.bridelin.common.sql.db2.VirtualServerImplSql holds the rest.
 */
public class VirtualServerImplSql {

	/** ID, NAME of the virtual server that the address is an alias of */
	public JDBCResultSet findVirtualServer(JDBCConnection p_dbcon, int p_protocol, String p_host, int p_port) throws InternalException {
		PreparedStatement l_stmt = null;
		try {
			l_stmt = p_dbcon.prepareStatement("SELECT VS.ID, VS.NAME"
				+ " FROM XY_NETWORK_ADDRESS_ALIASES NA, XY_VIRTUAL_SERVERS VS"
				+ " WHERE NA.VIRTUAL_SERVER_ID = VS.ID AND NA.PROTOCOL = ? AND LOWER(NA.HOST) = LOWER(?) AND NA.PORT = ?");
			l_stmt.setInt(1, p_protocol);
			l_stmt.setString(2, p_host);
			l_stmt.setInt(3, p_port);
			return p_dbcon.getJDBCResultSet(l_stmt, l_stmt.executeQuery());
		}
		catch (SQLException l_se) {
			try {
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_se2) {}
			throw new InternalException("VirtualServerImplSql:30", l_se);
		}
	}
}
