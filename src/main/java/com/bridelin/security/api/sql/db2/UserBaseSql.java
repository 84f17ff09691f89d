/*
 * Persists user records for DB2. Each write prepares one SQL statement on the caller's connection,
 * binds principal IDs and other text through the UTF-8 setter, runs it, and commits. Most writers
 * also roll back in a finally, so a failure before the commit discards partial work, and a
 * rollback after a successful commit has nothing left to undo. The single-column setters are
 * upserts: a BEGIN ATOMIC block inserts a bare row for the principal if none exists, then updates
 * one column and LAST_UPDATE_DATE. Every SQLException is rethrown as an InternalException carrying
 * a fixed tag string.
 */
package com.bridelin.security.api.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.db2.DB2Connection;
import com.bridelin.security.api.DuplicatePrincipalException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Holds the DB2 form of the user SQL; getMaxResultsSql supplies the DB2 row-limit clause that find
 * appends.
 */
public class UserBaseSql extends com.bridelin.security.api.sql.UserBaseSql
{

	/**
	 * Evaluated when the class is initialized, so registering the header with ClassVersionCache
	 * happens as a side effect of loading the class.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/sql/db2/UserBaseSql.java,v 42.3 2004/06/02 19:21:16 devuser Exp $");

	/**
	 * Inserts a complete user row only when no row with p_principalID exists, using INSERT ...
	 * SELECT from the one-row BRIDELIN_DUAL guarded by NOT EXISTS, so a duplicate yields zero rows
	 * instead of a key error. p_dbcon must really be a DB2Connection, because the cast for
	 * prepareStatementNoCache throws ClassCastException otherwise. The ?||'' , ?+0 and CAST(? AS
	 * TIMESTAMP) wrappers give each marker in the select list a type DB2 can infer. Binds follow
	 * the SQL column order, not the argument order: HOME_DIRECTORY is marker 6 and its virtual
	 * server is marker 7.
	 */
	public void create(JDBCConnection p_dbcon, String p_principalID, String p_UID, int p_userServer, byte[] p_authenticator, String p_displayName, int p_homeDirectoryVirtualServer, String p_homeDirectory, String p_authenticationType, int p_dateTimeFormatMask, String p_timezoneCode, String p_languageCode, String p_emailAddress, java.sql.Timestamp p_rightNow, String p_creatingUserPrincipalID, String p_token) throws DuplicatePrincipalException, com.bridelin.common.InternalException
	{

		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// the insert only happens when no user with this principal ID exists yet
				l_stmt = ((DB2Connection) p_dbcon).prepareStatementNoCache("INSERT INTO IDG_USERS (PRINCIPAL_ID, USERNAME, USER_SERVER, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, USER_AUTHENTICATION_TYPE, DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, TOKEN) SELECT ?||'', ?||'', ?+0, ?||'', ?||'', ?||'', ?+0, ?||'', ?+0, ?||'', ?||'', ?||'', CAST(? AS TIMESTAMP), ?||'', CAST(? AS TIMESTAMP), ?||'' FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT 1 FROM IDG_USERS                   WHERE PRINCIPAL_ID = ?)");

				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID);
				l_stmt.setString(2, p_UID);
				l_stmt.setInt(3, p_userServer);
				l_stmt.setBytes(4, p_authenticator);
				((JDBCPreparedStatement) l_stmt).setUTF8String(5, p_displayName);
				((JDBCPreparedStatement) l_stmt).setUTF8String(6, p_homeDirectory);
				l_stmt.setInt(7, p_homeDirectoryVirtualServer);
				l_stmt.setString(8, p_authenticationType);
				l_stmt.setInt(9, p_dateTimeFormatMask);
				l_stmt.setString(10, p_timezoneCode);
				l_stmt.setString(11, p_languageCode);
				l_stmt.setString(12, p_emailAddress);
				// The same p_rightNow fills both CREATION_DATE here and LAST_UPDATE_DATE at marker
				// 15, so a new row starts with equal timestamps.
				l_stmt.setTimestamp(13, p_rightNow);
				((JDBCPreparedStatement) l_stmt).setUTF8String(14, p_creatingUserPrincipalID);
				l_stmt.setTimestamp(15, p_rightNow);
				// Marker 17, bound next, is the principal ID probed by the NOT EXISTS subquery. It
				// must equal marker 1 for the duplicate check to guard the row being inserted.
				l_stmt.setString(16, p_token);

				((JDBCPreparedStatement) l_stmt).setUTF8String(17, p_principalID);

				int l_count = l_stmt.executeUpdate();
				// The guarded insert writes one row or none. A count of 0 means the principal
				// already exists. That exception is not an SQLException, so it passes the catch
				// below and reaches the caller unwrapped after the finally rolls back.
				if (l_count != 1) throw new DuplicatePrincipalException(p_principalID, "Duplicate user cannot be created");

				p_dbcon.commit();
			}
			finally
			{
				if (l_stmt != null)
					l_stmt.close();
				// Runs on every exit, including after a successful commit and after the duplicate
				// exception, where it discards the uncommitted attempt.
				p_dbcon.rollback();
			}
		}
		catch (SQLException e)
		{
			// Only SQLExceptions from prepare, bind, execute, close, commit or rollback are
			// wrapped here.
			throw new InternalException("UserBaseSql:93", e);
		}
	}

/**
 * The count is concatenated into the SQL rather than bound, which is possible because it is an
 * int. For example, 50 yields " FETCH FIRST 50 ROWS ONLY ". The leading and trailing spaces let it
 * be appended directly after find's last predicate.
 */
protected String getMaxResultsSql(int p_maxResults) {return(" FETCH FIRST " + p_maxResults + " ROWS ONLY ");}

	/**
	 * Sets USERNAME for the principal. If no row exists yet, the first statement inserts one
	 * holding only PRINCIPAL_ID, so the update that follows always finds a row. BEGIN ATOMIC makes
	 * the insert and update succeed or fail as one unit.
	 */
	public void setID(JDBCConnection p_dbcon, String p_id, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET USERNAME = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				// USERNAME goes through plain setString, while the principal markers 1, 2 and 5
				// use the UTF-8 setter.
				l_stmt.setString(3, p_id);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				// The update count is not checked. After the conditional insert the row exists, so
				// no duplicate or missing-row case is reported.
				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				// Discards the block's work if commit was not reached, for example when
				// executeUpdate threw.
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:168", l_se);
		}
	}

	/**
	 * Same upsert pattern as setID, writing DISPLAY_NAME. The display name is bound as UTF-8, just
	 * as create binds it.
	 */
	public void setDisplayName(JDBCConnection p_dbcon, String p_displayName, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET DISPLAY_NAME = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_displayName);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:219", l_se);
		}

	}

	/**
	 * Same upsert pattern, writing EMAIL through plain setString. find later maps a null EMAIL to
	 * a single space before matching.
	 */
	public void setEmailAddress(JDBCConnection p_dbcon, String p_emailAddress, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET EMAIL = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				l_stmt.setString(3, p_emailAddress);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:408", l_se);
		}
	}

	/**
	 * Same upsert pattern, writing HOME_DIRECTORY with the UTF-8 setter. The paired virtual server
	 * is changed separately by setHomeDirectoryVirtualServer.
	 */
	public void setHomeDirectory(JDBCConnection p_dbcon, String p_homeDirectory, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET HOME_DIRECTORY = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_homeDirectory);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:250", l_se);
		}
	}

	/**
	 * Same upsert pattern, writing the int HOME_DIRECTORY_VIRTUAL_SERVER. No range check is made
	 * here.
	 */
	public void setHomeDirectoryVirtualServer(JDBCConnection p_dbcon, int p_homeDirectoryVirtualServer, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET HOME_DIRECTORY_VIRTUAL_SERVER = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				l_stmt.setInt(3, p_homeDirectoryVirtualServer);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:283", l_se);
		}
	}

	/**
	 * Same upsert pattern, storing the int mask in DATE_TIME_FORMAT_MASK as given.
	 */
	public void setDateTimeFormatMask(JDBCConnection p_dbcon, int p_mask, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET DATE_TIME_FORMAT_MASK = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				l_stmt.setInt(3, p_mask);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:314", l_se);
		}
	}

	/**
	 * Same upsert pattern. The timezone code is stored in the TIMEZONE_ID column.
	 */
	public void setTimezoneCode(JDBCConnection p_dbcon, String p_timezoneCode, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET TIMEZONE_ID = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				l_stmt.setString(3, p_timezoneCode);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:345", l_se);
		}
	}

	/**
	 * Same upsert pattern, writing LANGUAGE_CODE through plain setString.
	 */
	public void setLanguageCode(JDBCConnection p_dbcon, String p_languageCode, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET LANGUAGE_CODE = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				l_stmt.setString(3, p_languageCode);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:376", l_se);
		}
	}

	/**
	 * Same upsert pattern, writing the raw authenticator bytes to USER_AUTHENTICATOR. No
	 * transformation happens here; the caller supplies the bytes to store.
	 */
	public void setPassword(JDBCConnection p_dbcon, byte[] p_authenticator, java.sql.Timestamp p_rightNow, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " 
						+ "INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ?||'' FROM BRIDELIN_DUAL " 
						+ "WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); "
						+ "UPDATE IDG_USERS SET USER_AUTHENTICATOR = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; "
						+ "END ");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID); //insert
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID); //insert
				l_stmt.setBytes(3, p_authenticator);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);

				l_stmt.executeUpdate();
				p_dbcon.commit();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
				p_dbcon.rollback();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("UserBaseSql:124", l_se);
		}
	}

	/**
	 * Adds p_principalID to p_userPrincipalID's address book as an entry of type 'U', unless that
	 * owner and entry pair already exists. The NOT EXISTS guard turns a repeat into a zero-row
	 * insert instead of an error.
	 */
	public void addContact(JDBCConnection p_dbcon, String p_userPrincipalID, String p_principalID, String p_creatingUser, java.sql.Timestamp p_rightNow) throws InternalException, com.bridelin.security.api.DuplicatePrincipalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("INSERT INTO IDG_ADDRESS_BOOK_ENTRIES (PRINCIPAL_ID,  "
						+"ENTRY_PRINCIPAL_ID, ENTRY_TYPE,  CREATED_BY, CREATION_DATE) SELECT ?||'', ?||'','U', ?||'', "
						+"CAST(? AS TIMESTAMP) FROM BRIDELIN_DUAL "
						+"WHERE NOT EXISTS (SELECT 'X' FROM IDG_ADDRESS_BOOK_ENTRIES " 
							+" WHERE PRINCIPAL_ID = ? AND ENTRY_PRINCIPAL_ID = ?)");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_userPrincipalID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_creatingUser);
				l_stmt.setTimestamp(4, p_rightNow);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_userPrincipalID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_principalID);
			
				// Markers 5 and 6 repeat markers 1 and 2, so the guard checks the same pair that
				// would be inserted.
				int l_rowCount = l_stmt.executeUpdate();
				// Closed early so the statement is released before the exception or commit.
				// Closing an already closed JDBC Statement has no effect, so the close in the
				// finally is still fine.
				l_stmt.close();
				// The exception names the entry principal, not the address-book owner. Like
				// create's duplicate exception, it bypasses the SQLException catch.
				if (l_rowCount == 0) throw new com.bridelin.security.api.DuplicatePrincipalException(p_principalID, "UserBaseSql:537");
			
				p_dbcon.commit();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					// Clearing the reference keeps any later null check from seeing a closed
					// statement.
					l_stmt = null;
				}
				p_dbcon.rollback();
			}
		}
		catch (java.sql.SQLException l_sqe)
		{
			throw new InternalException("UserBaseSql:548", l_sqe);
		}
	}

	/**
	 * Searches users with four LIKE patterns, joining IDG_USERS.USER_SERVER to
	 * XY_VIRTUAL_SERVERS.ID so the server is matched by name. Username, display name and email are
	 * lower-cased on both sides, so they match without regard to case. The virtual-server pattern
	 * is used exactly as given. Callers supply their own wildcards: "%" matches everything.
	 * p_username, p_fullName and p_email must not be null, because toLowerCase is called on each.
	 */
	public JDBCResultSet find(JDBCConnection p_dbcon, String p_username, String p_virtualServer, String p_fullName, String p_email, int p_maxResults) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			// A null EMAIL is replaced with ' ' before LIKE, so a "%" email pattern still returns
			// users who have no address.
			String l_sql = "SELECT IU.PRINCIPAL_ID, IU.USERNAME, IU.USER_SERVER, IU.USER_AUTHENTICATOR, IU.DISPLAY_NAME, "
					+ "IU.HOME_DIRECTORY, IU.HOME_DIRECTORY_VIRTUAL_SERVER, IU.USER_AUTHENTICATION_TYPE, "
					+ "IU.DATE_TIME_FORMAT_MASK, IU.TIMEZONE_ID,  IU.LANGUAGE_CODE, IU.EMAIL, IU.TOKEN, IU.CREATION_DATE, "
					+ "IU.LAST_UPDATE_DATE FROM IDG_USERS IU, XY_VIRTUAL_SERVERS XVS "
					+ "WHERE LOWER(IU.USERNAME) LIKE ? AND IU.USER_SERVER = XVS.ID AND XVS.NAME LIKE ? "
					+ "AND LOWER(IU.DISPLAY_NAME) LIKE ? "
					+ "AND LOWER(CASE WHEN IU.EMAIL IS NULL THEN ' ' ELSE IU.EMAIL END) LIKE ? ";
				// -1 means no limit on the number of results
				if (p_maxResults != -1) l_sql = l_sql + getMaxResultsSql(p_maxResults);
				// For example, p_maxResults 20 appends FETCH FIRST 20 ROWS ONLY. Only -1 omits the
				// clause.
				l_stmt = p_dbcon.prepareStatement(l_sql);
			
			l_stmt.setString(1, p_username.toLowerCase());
			l_stmt.setString(2, p_virtualServer);
			l_stmt.setString(3, p_fullName.toLowerCase());
			l_stmt.setString(4, p_email.toLowerCase());
			// No commit or rollback happens here because the method only reads.
			l_rset = l_stmt.executeQuery();
		
			// On success the statement and result set are not closed here. Both are handed to
			// getJDBCResultSet, so the returned object carries them to the caller.
			return(p_dbcon.getJDBCResultSet(l_stmt, l_rset));
		}
		catch (SQLException l_sqe)
		{
			// On failure both are closed quietly. Errors from closing are swallowed so the
			// original SQLException is the one reported.
			try
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			} 
			catch (SQLException l_sqe2) {}
			throw new InternalException("UserBaseSql:225", l_sqe);
		}
	}

	/**
	 * Removes a principal and its references in one BEGIN ATOMIC block. It deletes the user row,
	 * the user's group memberships, the members of the user's private groups, those private
	 * groups, the user's address book, and the user's entries in other address books. The members
	 * of the private groups must be deleted before the XY_PRIVATE_GROUPS rows, because that
	 * delete's subquery reads XY_PRIVATE_GROUPS to find the groups. In the opposite order it would
	 * find no groups and leave their members behind.
	 */
	public void delete(JDBCConnection p_dbcon, String p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
						"BEGIN ATOMIC " 
						+"DELETE FROM IDG_USERS WHERE PRINCIPAL_ID = ?; "
						//remove the user from any groups
						+"DELETE FROM IDG_GROUP_MEMBERS WHERE MEMBER_PRINCIPAL_ID = ?; "
						//remove all members of the user's private groups
						+"DELETE FROM IDG_GROUP_MEMBERS WHERE GROUP_PRINCIPAL_ID IN (SELECT GROUP_PRINCIPAL_ID "
						+"FROM XY_PRIVATE_GROUPS  WHERE OWNER_PRINCIPAL_ID = ?); "
						//remove the user's private groups
						+"DELETE FROM XY_PRIVATE_GROUPS WHERE OWNER_PRINCIPAL_ID = ?; "
						//remove the user's address book and the user's entries in other address books
						+"DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE PRINCIPAL_ID = ?; "
						+"DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE ENTRY_PRINCIPAL_ID = ?; "
						+"END");
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_principalID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_principalID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_principalID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_principalID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_principalID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_principalID);
				
				// execute is used because the block is a compound statement with no single update
				// count to read.
				l_stmt.execute();
				p_dbcon.commit();
			}
			finally
			{
				// Unlike the other writers, this finally only closes the statement and issues no
				// rollback on the connection.
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("UserBaseSql:652", l_sqe);
		}
	}
}
