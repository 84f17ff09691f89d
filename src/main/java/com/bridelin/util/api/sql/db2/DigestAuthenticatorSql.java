package com.bridelin.util.api.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DigestAuthenticatorSql extends com.bridelin.util.api.sql.DigestAuthenticatorSql
{

  /**
   * Caches the used nonce and flushes old nonces.
   *
   * On DB2 both statements run inside one ATOMIC block, so the insert and the
   * delete are executed together in the order they were submitted.
   */
  public void setNonce(long p_timestamp, String p_ipaddress, String p_nonce, JDBCConnection p_dbcon) throws InternalException
  {
    PreparedStatement l_stmt = null;
    // The clock is read once, so the delete compares every row against the same "now" used for the
    // age check.
    long l_currenttime = ServletUtil.getGMT().getTime();
    try
    {
      try
      {
        l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC " +
                                          "INSERT INTO XY_NONCES (NONCE_TIME, IPADDRESS, NONCE) VALUES (?, ?, ?); " +
                                          "DELETE FROM XY_NONCES WHERE (? - NONCE_TIME) > ?; " +
                                          "END ");
        // Bind indexes follow the placeholder order across both statements: three for the insert,
        // then two for the delete.
        l_stmt.setLong(1, p_timestamp);
        l_stmt.setString(2, p_ipaddress);
        l_stmt.setString(3, p_nonce);
        // Age is measured against the server's GMT time, not p_timestamp, so a nonce stamped more
        // than four minutes before now is deleted in the same block that inserts it.
        l_stmt.setLong(4, l_currenttime); //now
        l_stmt.setLong(5, 240000); // threshold age in milliseconds (240000ms = 4 minutes)
        l_stmt.execute();
        l_stmt.close();
      }
      finally
      {
        if (l_stmt != null)
          l_stmt.close();
        //no connection to release
      }

    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("DigestAuthenticatorSql:10",l_sqe);
    }
  }

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/api/sql/db2/DigestAuthenticatorSql.java,v 42.0 2003/12/05 01:58:37 jdoe Exp $");
}
