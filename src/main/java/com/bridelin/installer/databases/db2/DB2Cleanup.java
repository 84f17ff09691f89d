/*
 * Recomputes the stored FILE_SIZE values in XYF_FILES from blob data over the caller's connection,
 * then empties both size offset tables. File rows ('F') first get the total size of all their
 * versions. Directory rows ('D') are then rolled up from their children until nothing changes.
 * Finally, file rows are reset to the size of their latest version only. No commit is issued here,
 * so when changes become durable depends on the connection's settings.
 */
package com.bridelin.installer.databases.db2;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.InstallerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class implements cleanup steps for the DB2 database
 */
public class DB2Cleanup
{

    public static void resetDirectorySizes(Connection p_dbcon) throws SQLException
    {
        // Sums every version's blob, so the directory roll-up below counts all versions; for
        // example, versions of 10 and 30 bytes give 40. A file with no versions gets NULL, since
        // SUM is not wrapped in COALESCE.
        PreparedStatement l_fakeFileStmt = p_dbcon.prepareStatement("UPDATE XYF_FILES "
                                                                  + "SET FILE_SIZE =  (SELECT SUM(XB.BLOB_SIZE) "
                                                                  + "FROM XYF_FILES XF, XYF_FILE_VERSIONS XFV, XYF_BLOBS XB "
                                                                  + "WHERE XFV.BLOB_ID = XB.BLOB_ID "
                                                                  + "AND XF.FILE_ID = XFV.FILE_ID "
                                                                  + "AND XYF_FILES.FILE_ID = XF.FILE_ID) "
                                                                  + "WHERE FILE_TYPE_CODE = 'F'");
        l_fakeFileStmt.executeUpdate();
        l_fakeFileStmt.close();
    
        // Sets each directory to the sum of its direct children, linked through
        // XYF_URLS.PARENT_ID; COALESCE gives an empty directory 0. The != guard skips directories
        // already correct, which lets the update count fall to zero.
        PreparedStatement l_dirStmt = p_dbcon.prepareStatement("UPDATE XYF_FILES SET FILE_SIZE = ( "
                                                             + "SELECT COALESCE(SUM(FILE_SIZE),0) "
                                                             + "FROM XYF_FILES XF, XYF_URLS XU "
                                                             + "WHERE XU.FILE_ID = XF.FILE_ID "
                                                             + "AND XU.PARENT_ID = XYF_FILES.FILE_ID) "
                                                             + "WHERE FILE_TYPE_CODE = 'D' AND FILE_SIZE != ( "
                                                             + "SELECT COALESCE(SUM(FILE_SIZE),0)"
                                                             + "FROM XYF_FILES XF2, XYF_URLS XU2 "
                                                             + "WHERE XU2.FILE_ID = XF2.FILE_ID "
                                                             + "AND XU2.PARENT_ID = XYF_FILES.FILE_ID)");

        // One pass may not reach the top of a deep tree. For a/b/f, a pass can fix b while a still
        // reads b's old size, so a later pass carries the total up. The loop stops on the first
        // pass that updates 0 rows.
        int l_recordsUpdated = 0;
        do
        {
            l_recordsUpdated = l_dirStmt.executeUpdate();
            InstallerUtil.println("RECORDS_UPDATED", Integer.toString(l_recordsUpdated));
        } while (l_recordsUpdated != 0);
        
        l_dirStmt.close();
        
        // Runs only after the roll-up, so directories keep all-version totals while files end with
        // their latest version's blob size. It yields NULL when no version matches LATEST_VERSION.
        PreparedStatement l_realFileStmt = p_dbcon.prepareStatement("UPDATE XYF_FILES "
                                                                  + "SET FILE_SIZE = (SELECT XB.BLOB_SIZE "
                                                                  + "FROM XYF_FILES XF, XYF_FILE_VERSIONS XFV, XYF_BLOBS XB "
                                                                  + "WHERE XFV.BLOB_ID = XB.BLOB_ID "
                                                                  + "AND XF.FILE_ID = XFV.FILE_ID "
                                                                  + "AND XYF_FILES.FILE_ID = XF.FILE_ID "
                                                                  + "AND XF.LATEST_VERSION = XFV.VERSION) "
                                                                  + "WHERE FILE_TYPE_CODE = 'F'");
        
        l_realFileStmt.executeUpdate();
        l_realFileStmt.close();
    
        // No WHERE clause, so every row is removed.
        PreparedStatement l_clearOffsetStmt = p_dbcon.prepareStatement("DELETE FROM XYF_SIZE_OFFSET ");
        l_clearOffsetStmt.executeUpdate();
        l_clearOffsetStmt.close();
        
        PreparedStatement l_clearOffsetCommittedStmt = p_dbcon.prepareStatement("DELETE FROM XYF_SIZE_OFFSET_COMMITTED ");
        l_clearOffsetCommittedStmt.executeUpdate();
        l_clearOffsetCommittedStmt.close();
    }
  
  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/databases/db2/DB2Cleanup.java,v 42.1 2004/11/29 22:15:03 devuser1 Exp $");

}
