/*
 * Records bytes transferred for a file against one bandwidth usage row in a single DB2 UPDATE,
 * then commits. The row chosen is the one with the highest BANDWIDTH_ID among those matching the
 * top-level directory, the second-level directory, the file path itself, a directory under the
 * second-level directory that prefixes the file path, or the root directory. If no row matches,
 * MAX yields null and nothing is updated.
 */
package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/* Bandwidth sql file for db2 */

public class BandwidthUsedListenerSql extends com.bridelin.fileSystem.sql.BandwidthUsedListenerSql
{
    public void fileSystemBandwidth(JDBCConnection p_dbcon, Timestamp p_rightNow, int p_bandwidthInterval, long p_amount, int p_virtualServer, String p_tlDir, String p_slDir, String p_fullFilePath) throws InternalException
    {
		PreparedStatement l_stmt=null;

		try{
		    try{
    			// While now is before PERIOD_START plus the interval hours, the amount is added to
    			// the current period. Otherwise the period restarts at now with the amount as its
    			// count. With a 24-hour interval and a start at 10:00 yesterday, 09:00 today adds
    			// the amount, but 11:00 today resets the period.
    			l_stmt = p_dbcon.prepareStatement(
               "UPDATE XYF_BANDWIDTH_USAGE SET "
              + "PERIOD_START = CASE WHEN CAST(? AS TIMESTAMP) - (PERIOD_START + ? HOURS) < 0 THEN PERIOD_START ELSE CAST(? AS TIMESTAMP) END, "
              + "BYTES_THIS_PERIOD = CASE WHEN CAST(? AS TIMESTAMP) - (PERIOD_START + ? HOURS) < 0 THEN BYTES_THIS_PERIOD + ? ELSE ? END, "
              + "BYTES_TOTAL = BYTES_TOTAL + ?  "
			     + "WHERE BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM "
              + " (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
              + " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
              + " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
              + " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE "
              + "    WHERE DIRECTORY LIKE ?||'/%' "
              + "    AND SUBSTR(?, 1, LENGTH(RTRIM(DIRECTORY))) = RTRIM(DIRECTORY) "
                            + "    AND DIRECTORY_VIRTUAL_SERVER=? "
              + " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') AS BWID)"
			   );

	    
			// The seventeen indexes must line up with the placeholders in the SQL text above.
			l_stmt.setTimestamp(1, p_rightNow);
			l_stmt.setInt(2, p_bandwidthInterval);
			l_stmt.setTimestamp(3, p_rightNow);
			l_stmt.setTimestamp(4, p_rightNow);
			l_stmt.setInt(5, p_bandwidthInterval);
			l_stmt.setLong(6, p_amount);
            // A negative amount starts a new period at 0, yet is still added to the running and
            // total counts.
            if(p_amount < 0) l_stmt.setLong(7, 0);
            else l_stmt.setLong(7, p_amount);
			l_stmt.setLong(8, p_amount);
			((JDBCPreparedStatement)l_stmt).setUTF8String(9, p_tlDir);
			l_stmt.setInt(10, p_virtualServer);

			((JDBCPreparedStatement)l_stmt).setUTF8String(11, p_slDir);
			l_stmt.setInt(12, p_virtualServer);

			((JDBCPreparedStatement)l_stmt).setUTF8String(13, p_fullFilePath);
			l_stmt.setInt(14, p_virtualServer);

			((JDBCPreparedStatement)l_stmt).setUTF8String(15, p_slDir);
			((JDBCPreparedStatement)l_stmt).setUTF8String(16, p_fullFilePath);
			l_stmt.setInt(17, p_virtualServer);

			l_stmt.executeUpdate();
			// Commits the connection's whole transaction, not just this update.
			p_dbcon.commit();
	    }
        finally{
            if(l_stmt!=null)	l_stmt.close();
        }
    }
    catch(SQLException e){
	    // Any SQL failure, including one from close, is wrapped in InternalException.
	    throw new InternalException("BandwidthUsedListenerSql:92", e);
	    }
    }

    private static final String RCSVersion = ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/BandwidthUsedListenerSql.java,v 42.2 2004/04/13 01:41:58 devuser2 Exp $" );
}
