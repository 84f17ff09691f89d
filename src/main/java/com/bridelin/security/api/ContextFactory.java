/*
 * Builds the HTTPContext for a servlet request. It picks a user from the request properties, then
 * binds that user, the request's virtual server and one database connection into a ContextImpl. A
 * directory ticket takes precedence over a session ticket, and when neither yields a row the
 * anonymous user is used. The connection goes on into the context on success and is released here
 * only when a BridelinException escapes.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.sql.PrivateGroupSql;
import com.bridelin.security.api.sql.SessionManagerBaseSql;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the context of a servlet request: the user is the one whose session the ticket
 * (Bridelin.Ticket.TicketID) names, or the principal of the private group that a directory
 * ticket (Bridelin.DirectoryTicket.ShortID or .GroupKey) names while it is open, else the
 * anonymous user.
 */
public class ContextFactory {

	public static HTTPContext create(HttpServletRequest p_req, HttpServletResponse p_res, Properties p_prop,
		String p_inPrefix, String p_outPrefix) throws BridelinException
	{
		JDBCConnection l_dbcon = JDBCConnection.getConnection();
		try {
			UserBase l_user = null;
			// Defaults to empty rather than null so that the length check below needs no null
			// test.
			String l_ticketID = p_prop.getProperty("Bridelin.Ticket.TicketID", "");
			String l_shortID = p_prop.getProperty("Bridelin.DirectoryTicket.ShortID");
			String l_groupKey = p_prop.getProperty("Bridelin.DirectoryTicket.GroupKey");
			// Either directory-ticket key alone selects this branch, and the absent one is passed
			// to findOpenGroup as null.
			if (l_shortID != null || l_groupKey != null) {
				PrivateGroupSql l_sql = (PrivateGroupSql)l_dbcon.sqlClassLookup("com.bridelin.security.api.PrivateGroup");
				JDBCResultSet l_rset = l_sql.findOpenGroup(l_dbcon, l_shortID, l_groupKey);
				try {
					// Column 2 is the group's internal principal ID, and only the first matching
					// row is used.
					if (l_rset.next()) l_user = UserBase.getPrivateGroupUser(l_rset.getInt(2));
				}
				finally {
					l_rset.close();
				}
			}
			else if (l_ticketID.length() > 0) {
				SessionManagerBaseSql l_sql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup("com.bridelin.security.api.SessionManagerBase");
				JDBCResultSet l_rset = l_sql.find(l_dbcon, l_ticketID);
				try {
					// Column 3 of the session row is passed as the principal ID. When
					// UserBase.find returns null, the anonymous user is used below.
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
			// On success the connection is not released here because it is passed to the new
			// context.
			l_dbcon.release();
			throw l_xe;
		}
	}

	private ContextFactory() {}
}
