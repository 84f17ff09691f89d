/*
 * DB2 SQL for session rows in IDG_SESSIONS: find returns the live session matching a key, and
 * getSessionKey returns a principal's session key, optionally rewriting the stored group digest.
 * Two more methods supply SQL fragments for the idle-timeout check and for deleting expired rows.
 * The idle-timeout fragment adds one extra bind parameter, so both queries append it and bind
 * parameter 3 only when the configured idle timeout is positive. On SQLException the open
 * statement and result set are closed and the error is rethrown wrapped in InternalException.
 */
package com.bridelin.security.api.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * DB2 specific SQL code for session management.
 *
 * $Revision: 42.2 $
 */
public class SessionManagerBaseSql extends com.bridelin.security.api.sql.SessionManagerBaseSql
{

  /**
   * Looks up an unexpired session by its key value.
   */
  public JDBCResultSet find(JDBCConnection p_dbcon,
                            String p_sessionID)
    throws InternalException
  {
    // These are declared outside the try so the catch can close them; on success both pass to the
    // returned JDBCResultSet, which the caller must close.
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    // prepare a statement to look up this session
    long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();

    try {
      // A null EXPIRATION_DATE is replaced by a far-future timestamp, so sessions without an
      // expiration still match.
      l_stmt = p_dbcon.prepareStatement(
          new StringBuffer()
              .append("SELECT ")
              .append("IDS.SESSION_ID, ")
              .append("IDS.GROUP_DIGEST, ")
              .append("IDS.PRINCIPAL_ID ")
              .append("FROM IDG_SESSIONS IDS ")
              .append("WHERE ")
              .append("IDS.KEY_VALUE = ? AND ")
              .append("CASE WHEN IDS.EXPIRATION_DATE IS NULL ")
              .append("THEN TIMESTAMP('2999-01-01 09:00:00') ")
              .append("ELSE IDS.EXPIRATION_DATE END > ? ")
              .append((l_idleTimeout > 0) ? getSessionIdleTimeoutClause() : "")
              .toString());

      // binds may be needed for the execution path
      l_stmt.setString(1,p_sessionID);
      l_stmt.setTimestamp(2, ServletUtil.getGMT());
      // Parameter 3 exists only when the idle clause was appended; binding it otherwise would name
      // a parameter index the statement lacks.
      if (l_idleTimeout > 0)
      {
        // TIMEOUT_DATE is compared as epoch milliseconds, so the current time is bound as a long
        // rather than a Timestamp.
        l_stmt.setLong(3, System.currentTimeMillis());
      }

      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
    } catch (SQLException l_sqe)
    {
      try
      {
        if (l_rset != null)
        {
          l_rset.close();
        }
        if (l_stmt != null)
        {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2)
      {
      }
      // Close failures are swallowed so the original SQLException stays the reported cause.
      throw new InternalException("SessionManagerBaseSql:66", l_sqe);
    }
  }


  /**
   * Returns SessionID for this PrincipalID, updating the stored group digest
   * when a different one is given.
   */
  public String getSessionKey(JDBCConnection p_dbcon,
                              String p_principalID,
                              String p_fixGroupDigest)
    throws InternalException
  {
    String l_sessionID = null;
    String l_oldGroupDigest = null;

    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    Timestamp l_rightNow = ServletUtil.getGMT();
    long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
    long l_expires = l_rightNow.getTime() + l_idleTimeout * 1000;

    try {
      try
      {
        // read uncommitted rows for the lookup, committed ones only afterwards
        p_dbcon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

        // Unlike find, a null EXPIRATION_DATE makes the comparison unknown, so sessions without an
        // expiration are not returned here.
        l_stmt = p_dbcon.prepareStatement("SELECT KEY_VALUE, GROUP_DIGEST FROM IDG_SESSIONS WHERE PRINCIPAL_ID = ? AND EXPIRATION_DATE > ?"
            + (l_idleTimeout > 0 ? " " + getSessionIdleTimeoutClause() : ""));

        // binds may be needed for the execution path
        ((JDBCPreparedStatement)l_stmt).setUTF8String( 1, p_principalID );
        l_stmt.setTimestamp(2, l_rightNow);
        if (l_idleTimeout > 0)
        {
          l_stmt.setLong(3, System.currentTimeMillis());
        }
        l_rset = l_stmt.executeQuery();
        JDBCResultSet l_jdbcResultSet = p_dbcon.getJDBCResultSet(l_stmt, l_rset);

        // Only the first row is read; with several matches and no ORDER BY, which key is returned
        // is not fixed.
        if (l_jdbcResultSet.next())
        {
          l_sessionID = l_jdbcResultSet.getString(1);
          l_oldGroupDigest = l_jdbcResultSet.getString(2);
        }

        l_jdbcResultSet.close();
        l_jdbcResultSet = null;
        l_rset.close();
        l_rset = null;
        l_stmt.close();
        l_stmt = null;
      } finally
      {
        // Runs even when the query throws, so the connection never stays at READ_UNCOMMITTED.
        p_dbcon.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      }

      // now fix the groupdigest if requested
      if ((l_sessionID != null) && (p_fixGroupDigest != null) && !p_fixGroupDigest.equals( l_oldGroupDigest ))
      {
        // This runs only when a session was found and the given digest differs, e.g. stored "A"
        // and given "B"; a null digest skips it. It updates every row of the principal, not only
        // the found one.
        l_stmt = p_dbcon.prepareStatement("UPDATE IDG_SESSIONS SET GROUP_DIGEST = ? WHERE PRINCIPAL_ID = ? ");
        l_stmt.setString(1,p_fixGroupDigest);
        ((JDBCPreparedStatement)l_stmt).setUTF8String( 2, p_principalID );
        l_stmt.execute();
        l_stmt.close();
        l_stmt = null;
      }

      return l_sessionID;
    } catch (SQLException l_sqe)
    {
      try
      {
        if (l_rset != null)
        {
          l_rset.close();
        }
        if (l_stmt != null)
        {
          l_stmt.close();
        }
      } catch (SQLException l_sqe2)
      {
      }
      throw new InternalException("SessionManagerBaseSql:140", l_sqe);
    }
  }

  public String getSessionIdleTimeoutClause()
  {
    // A null TIMEOUT_DATE becomes Long.MAX_VALUE, so a session with no idle deadline always passes
    // the > ? test.
    return "AND CASE WHEN TIMEOUT_DATE IS NULL THEN "
        + Long.MAX_VALUE + " ELSE TIMEOUT_DATE END > ? ";
  }

  public String getRemoveExpiredSessionStatement()
  {
    // A row is deleted when either deadline is below its bound value; a null TIMEOUT_DATE never
    // triggers, and a null EXPIRATION_DATE compares unknown, so such rows go only by timeout.
    return "DELETE FROM IDG_SESSIONS WHERE CASE WHEN TIMEOUT_DATE IS NULL THEN "
        + Long.MAX_VALUE + " ELSE TIMEOUT_DATE END < ? OR EXPIRATION_DATE < ? ";
  }

  /**
   * Registers this class's version header with ClassVersionCache when the class loads.
   */
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/security/api/sql/db2/SessionManagerBaseSql.java,v 42.2 2004/11/12 23:43:02 devuser Exp $");
}
