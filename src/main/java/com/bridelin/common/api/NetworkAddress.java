package com.bridelin.common.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.sql.VirtualServerImplSql;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds the virtual server that a request's protocol, host and port are an alias of
 * (XY_NETWORK_ADDRESS_ALIASES); protocol 1 is http, 2 https.
 */
public class NetworkAddress {

	/** the request's virtual server, or null when its address is no alias */
	public static VirtualServer findVirtualServer(HttpServletRequest p_req) throws ServletException {
		try {
			JDBCConnection l_dbcon = JDBCConnection.getConnection();
			try {
				return findVirtualServer(l_dbcon, p_req);
			}
			finally {
				l_dbcon.release();
			}
		}
		catch (InternalException l_ie) {
			throw new ServletException("NetworkAddress:30 - " + l_ie.getMessage(), l_ie);
		}
	}

	public static VirtualServer findVirtualServer(JDBCConnection p_dbcon, HttpServletRequest p_req) throws InternalException {
		VirtualServerImplSql l_sql = (VirtualServerImplSql)p_dbcon.sqlClassLookup("com.bridelin.common.VirtualServerImpl");
		JDBCResultSet l_rset = l_sql.findVirtualServer(p_dbcon, "https".equals(p_req.getScheme()) ? 2 : 1,
			p_req.getServerName(), p_req.getServerPort());
		try {
			return l_rset.next() ? new VirtualServer(l_rset.getInt(1), l_rset.getString(2)) : null;
		}
		finally {
			l_rset.close();
		}
	}

	private NetworkAddress() {}
}
