package com.bridelin.common.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
        <p>This class contains SQL that is specific to the given database.
        <p>It extends the database-independent class 
        {@link com.bridelin.common.sql.ParameterMasterSql}.
        
     */

public class ParameterMasterSql extends com.bridelin.common.sql.ParameterMasterSql	{

	/**
	 * Creates the group unless that name exists; a duplicate is skipped without error.
	 */
	public void addServerGroup(JDBCConnection p_dbcon,String p_serverGroup)throws InternalException
		{
		PreparedStatement l_stmt=null;
		try {
			try {
				// ?||'' types the select-list parameter as a string, as DB2 requires; the insert
				// adds zero or one row.
				l_stmt=p_dbcon.prepareStatement(
					"INSERT INTO XY_SERVER_GROUPS (GROUP_NAME) SELECT ?||'' FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT GROUP_NAME                   FROM XY_SERVER_GROUPS                   WHERE GROUP_NAME = ?) "
				);
				
				l_stmt.setString(1,p_serverGroup);
				l_stmt.setString(2,p_serverGroup);
				l_stmt.executeUpdate();
				}
			finally	{
				if (l_stmt!=null) l_stmt.close();
				}
			}
		catch (SQLException l_se)	{
			throw new InternalException("ParameterMasterSql:30",l_se);
			}
		}

	/**
	   Incrementally sets one Parameter Value.
	   A new row is only inserted if the parameter is overrideable in the serverGroup "default". Will <b>not</b> execute a "commit".
	   @param p_dbcon DB Connection used for this action
	   @param p_value Value of parameter
	   @param p_serverGroup Name of ServerGroup to set paramater for
	   @param p_parameterName Parameter to set value for
	   @throws InternalException if there is a database error
	*/
	public void setParameter(JDBCConnection p_dbcon,String p_value,String p_serverGroup,String p_parameterName)
			throws InternalException
		{
		PreparedStatement l_stmt=null;
		try {
			try {
				l_stmt=p_dbcon.prepareStatement(
					"UPDATE XY_SERVER_GROUP_PARAMETERS SET VALUE = ?||'' WHERE GROUP_NAME = ? AND PARAMETER_NAME = ? "
				);
				
				l_stmt.setString(1,p_value);
				l_stmt.setString(2,p_serverGroup);
				l_stmt.setString(3,p_parameterName);
				// Updating first leaves an existing row's OVERRIDEABLE flag unchanged.
				int l_count=l_stmt.executeUpdate();
				
				if(l_count==0)
					{
					// If no row was updated, a row for this parameter 
					// does not exist yet
					l_stmt.close();
					// New rows are always overrideable 'Y'. If "default" has no overrideable 'Y'
					// row for this parameter, nothing is inserted and the call still returns
					// normally.
					l_stmt=p_dbcon.prepareStatement(
						"INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) SELECT ?||'', ?||'','Y', ?||'' FROM BRIDELIN_DUAL WHERE EXISTS (SELECT OVERRIDEABLE               FROM XY_SERVER_GROUP_PARAMETERS               WHERE GROUP_NAME = 'default'               AND PARAMETER_NAME = ?               AND OVERRIDEABLE = 'Y') "
					);
					
					l_stmt.setString(1,p_serverGroup);
					l_stmt.setString(2,p_parameterName);
					l_stmt.setString(3,p_value);
					l_stmt.setString(4,p_parameterName);
					
					l_stmt.executeUpdate();
					}
				}
			finally	{
				if (l_stmt!=null) l_stmt.close();
				}
			}
		catch (SQLException l_se)	{
			throw new InternalException("ParameterMasterSql:10",l_se);
			}
		}

	//
	//	Returns the current time, as reported by the database
	//	Note that this is NOT the same as currentTimeMillis
	public JDBCResultSet getCurrentTimeFromDatabaseServer(JDBCConnection p_dbcon)throws InternalException
		{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;
		
		try {
			// Subtracting CURRENT_TIMEZONE turns the server's local timestamp into UTC.
			l_stmt=p_dbcon.prepareStatement(
				"SELECT (CURRENT_TIMESTAMP - CURRENT_TIMEZONE) FROM BRIDELIN_DUAL"
			);
			
			l_rset=l_stmt.executeQuery();
			// On success the statement and result set stay open and go to the caller inside the
			// returned wrapper.
			return p_dbcon.getJDBCResultSet(l_stmt,l_rset);
			}
		catch (SQLException l_se)	{
			// Close errors are ignored so the original SQLException is the one thrown.
			try	{
				if (l_rset!=null)					l_rset.close();
				if (l_stmt!=null)					l_stmt.close();
				}
			catch (SQLException l_sqe2)	{
				}
			throw new InternalException("ParameterMasterSql:124",l_se);
			}
		}

	private static final String RCSVersion=ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/common/sql/db2/ParameterMasterSql.java,v 42.0 2003/12/05 01:58:17 devuser Exp $");
	}
