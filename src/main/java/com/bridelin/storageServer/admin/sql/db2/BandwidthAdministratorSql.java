/*
 * Finds the bandwidth quota in force for a directory on a virtual server. Its query has the same
 * shape as the usage lookup: among rows for the given directories, rows under p_slDir that are
 * path prefixes of p_dir, and the root '/' row, it takes the one with the highest BANDWIDTH_ID.
 * The caller receives the open result set together with its statement and must read
 * BANDWIDTH_QUOTA from it.
 */
package com.bridelin.storageServer.admin.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BandwidthAdministratorSql extends com.bridelin.storageServer.admin.sql.BandwidthAdministratorSql
{

    /**
     * The nine placeholders are bound in query order. Positions 2, 4, 6 and 9 carry the virtual
     * server, and positions 7 and 8 feed the LIKE and SUBSTR prefix test.
     */
    public JDBCResultSet getApplicableBandwidthQuota(JDBCConnection p_dbcon, String p_tlDir,
        String p_slDir, String p_dir, int p_virtualServerID) throws InternalException
    {        
        PreparedStatement l_stmt= null;
        ResultSet l_rset= null;

        try {
            // The root '/' branch is not filtered by virtual server. If nothing matches, MAX gives
            // NULL and the result set is empty.
            final String sql= "SELECT BANDWIDTH_QUOTA" 
                + " FROM XYF_BANDWIDTH_USAGE "
                + " WHERE BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM " 
                + " (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
                + " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " 
                + " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " 
                + " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE" + 
                "     WHERE DIRECTORY LIKE ?||'/%'" +
                "     AND SUBSTR(?, 1, LENGTH(RTRIM(DIRECTORY))) = RTRIM(DIRECTORY)" +
                "     AND DIRECTORY_VIRTUAL_SERVER=? " 
                + " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/'" 
                + ") AS BWID)";
            l_stmt = p_dbcon.prepareStatement(sql);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_tlDir);
            l_stmt.setInt(2, p_virtualServerID);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_slDir);
            l_stmt.setInt(4, p_virtualServerID);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(5, p_slDir);
            l_stmt.setInt(6, p_virtualServerID);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(7, p_slDir);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(8, p_dir);
            l_stmt.setInt(9, p_virtualServerID);

            l_rset= l_stmt.executeQuery();
            // On success the statement and result set stay open and are handed over together.
            return p_dbcon.getJDBCResultSet (l_stmt, l_rset);
        }
        catch (SQLException l_sqe){
            // Cleanup on failure closes whatever was opened and ignores secondary close errors, so
            // the rethrown InternalException carries the original SQLException.
            try {
                if (l_rset != null) { l_rset.close(); }
                if (l_stmt != null) { l_stmt.close(); }
            } catch (SQLException l_sqe2) {} // Ignore -- we are in cleanup code
            throw new InternalException("BandwidthAdministratorSql:64", l_sqe);
        }
    }


    /**
     * Version header registered with ClassVersionCache at class load.
     */
    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/storageServer/admin/sql/db2/BandwidthAdministratorSql.java,v 1.3 2004/04/13 01:54:34 rlane Exp $");

}
