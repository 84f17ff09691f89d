package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.sql.SessionManagerBaseSql;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the context of a servlet request: the user is the one whose session the ticket
 * (Bridelin.Ticket.TicketID) names, else the anonymous user.
 */
public class ContextFactory {

	public static HTTPContext create(HttpServletRequest p_req, HttpServletResponse p_res, Properties p_prop,
		String p_inPrefix, String p_outPrefix) throws BridelinException
	{
		JDBCConnection l_dbcon = JDBCConnection.getConnection();
		try {
			UserBase l_user = null;
			String l_ticketID = p_prop.getProperty("Bridelin.Ticket.TicketID", "");
			if (l_ticketID.length() > 0) {
				SessionManagerBaseSql l_sql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup("com.bridelin.security.api.SessionManagerBase");
				JDBCResultSet l_rset = l_sql.find(l_dbcon, l_ticketID);
				try {
					if (l_rset.next()) l_user = UserBase.find(l_dbcon, l_rset.getString(3));
				}
				finally {
					l_rset.close();
				}
			}
			if (l_user == null) l_user = UserBase.getAnonymousUser();
			return new ContextImpl(p_req, p_res, l_user, NetworkAddress.findVirtualServer(l_dbcon, p_req), l_dbcon, p_inPrefix);
		}
		catch (BridelinException l_xe) {
			l_dbcon.release();
			throw l_xe;
		}
	}

	private ContextFactory() {}
}
