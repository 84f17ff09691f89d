/*
 * Inserts virtual servers and their network address aliases with DB2 SQL, guarding each insert
 * with a NOT EXISTS subquery so that a repeated call adds no duplicate row. Each method prepares
 * one statement, binds it, runs it once and closes it in a finally block, turning a SQLException
 * into an InternalException. Neither method calls commit.
 */
package com.bridelin.common.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
        <p>This class contains SQL that is specific to the given database.
        <p>It extends the database-independent class 
        {@link com.bridelin.common.sql.VirtualServerImplSql}.
        
     */

public class VirtualServerImplSql extends com.bridelin.common.sql.VirtualServerImplSql	{

	public void addVirtualServer(JDBCConnection p_dbcon,String p_vsName,int p_vsID)
			throws InternalException
		{
		PreparedStatement l_stmt=null;
		try {
			try {
				// The ?||'' and ?+0 forms give a type to each parameter marker in the SELECT list.
				// The check matches on name only, so an existing name with another ID is left
				// unchanged.
				l_stmt=p_dbcon.prepareStatement(
					"INSERT INTO XY_VIRTUAL_SERVERS (NAME, ID) SELECT ?||'', ?+0 FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT NAME                   FROM XY_VIRTUAL_SERVERS                   WHERE NAME = ?) "
				);
				
				l_stmt.setString(1,p_vsName);
				l_stmt.setInt(2,p_vsID);
				l_stmt.setString(3,p_vsName);
				// The update count is ignored, so the caller cannot tell whether a row was added.
				l_stmt.executeUpdate();
				}
			finally	{
				if (l_stmt!=null) l_stmt.close();
				}
			}
		catch (SQLException l_se)	{
			throw new InternalException("VirtualServerImplSql:30",l_se);
			}
		}

	// Adds a non-primary address alias unless one with the same host, protocol and port exists
	public void addNetworkAddress(JDBCConnection p_dbcon,int p_protocol,String p_host,int p_port,int p_vsID)
			throws InternalException
		{
		PreparedStatement l_stmt=null;
		try {
			try {
				l_stmt=p_dbcon.prepareStatement(
					"INSERT INTO XY_NETWORK_ADDRESS_ALIASES (PROTOCOL, HOST, PORT, VIRTUAL_SERVER_ID, PRIMARY_FLAG) SELECT ?+0, ?||'', ?+0, ?+0, ?||'' FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT HOST                   FROM XY_NETWORK_ADDRESS_ALIASES                   WHERE HOST = ?                   AND PROTOCOL = ?                   AND PORT = ?) "
				);
				
				l_stmt.setInt(1,p_protocol);
				l_stmt.setString(2,p_host);
				l_stmt.setInt(3,p_port);
				l_stmt.setInt(4,p_vsID);
				// Markers 6 to 8 feed the existence check and must follow the order of its WHERE
				// clause. That check ignores the virtual server ID, so an alias already held by
				// another server silently blocks this insert.
				l_stmt.setString(5,"N");
				l_stmt.setString(6,p_host);
				l_stmt.setInt(7,p_protocol);
				l_stmt.setInt(8,p_port);
				
				l_stmt.executeUpdate();
				}
			finally	{
				if (l_stmt!=null) l_stmt.close();
				}
			}
		catch (SQLException l_se)	{
			throw new InternalException("VirtualServerImplSql:171",l_se);
			}
		}

	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/sql/db2/VirtualServerImplSql.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");
	}
