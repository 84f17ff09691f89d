/*
 * Builds and runs the DB2 queries over XYF_BLOBS, where each row's numeric STORAGE_STATE, its
 * BLOB_STATE flag and its dates decide which query selects it. Most finders append a WHERE clause
 * to the shared column list GET_BINARY_OBJECT_SQL, then add ONE_ROW_ONLY, so each call claims at
 * most one row under an update lock; getDuplicateBinaryObjects and getTemporaryDataToDelete leave
 * that suffix off and return every match without locks. Each query passes its open statement and
 * result set to the connection's getJDBCResultSet, so closing them after a successful call is up
 * to whoever receives that wrapper. Only binaryObjectsEqual and deleteBinaryObject change data:
 * the first merges one blob into a duplicate and flags the old row 'C', which
 * getBinaryObjectsToDelete then selects. SQL failures are rethrown as InternalException with a tag
 * string.
 */
package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.db2.DB2Blob;
import com.bridelin.common.dbConnect.db2.DB2Connection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
* DB2-specific queries on the XYF_BLOBS table.
*/
public class BinaryObjectSql extends com.bridelin.fileSystem.sql.BinaryObjectSql{

	/**
	 *Uses normal jdbc queries to load objects
	 *
	 */
	public JDBCResultSet getBinaryObjectForDuplicateCheckNew(JDBCConnection p_dbcon)
	    throws InternalException
    {
        // Both are declared outside the try so the catch block can close whichever of them was
        // opened before the failure.
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement(
                GET_BINARY_OBJECT_SQL       +
                " WHERE STORAGE_STATE = " + 20 +
                ONE_ROW_ONLY        );

            // The state number is joined into the SQL text as a literal, so no parameter is bound
            // here; the one matching row, if there is one, comes back locked for update.
            l_rset = l_pstmt.executeQuery();

            // On success neither object is closed here; both travel inside the returned
            // JDBCResultSet, and an empty result means no row is currently in state 20.
            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            // On failure the result set is closed before its statement, and any error from closing
            // is dropped so that the original SQLException is the one wrapped below.
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:40",l_se);
        }
    }


	/**
	 *Uses normal jdbc queries to load objects
	 *
	 */
	public JDBCResultSet getBinaryObjectForDuplicateCheckStalled(JDBCConnection p_dbcon, Timestamp p_timeErrored)
	    throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement(
                GET_BINARY_OBJECT_SQL       +
                " WHERE STORAGE_STATE = " + 30 +
                " AND STORAGE_DATE < ? " +
                ONE_ROW_ONLY        );

            // The cutoff binds the only placeholder and the comparison is strict, so a row with a
            // NULL STORAGE_DATE never matches. Example: with a cutoff of 10:00, a state-30 row
            // stored at 09:59 is returned, but one stored at 10:00 is not.
            l_pstmt.setTimestamp(1, p_timeErrored);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:50",l_se);
        }
    }


    /**
     *Uses normal jdbc queries to load objects
     *
     */
    public JDBCResultSet getBinaryObjectForVirusScanNew(JDBCConnection p_dbcon)
        throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement(
                GET_BINARY_OBJECT_SQL       +
                " WHERE STORAGE_STATE = " + 40 +
                ONE_ROW_ONLY        );

            // This is the same one-row locked lookup as the duplicate-check finder, but for state
            // 40, with no time condition.
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:123",l_se);
        }
    }


    /**
     *Uses normal jdbc queries to load objects
     *
     */
    public JDBCResultSet getBinaryObjectForVirusScanStalled(JDBCConnection p_dbcon, Timestamp p_timeErrored)
        throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement(
                GET_BINARY_OBJECT_SQL       +
                " WHERE STORAGE_STATE = " + 45 +
                " AND VIRUSSCAN_DATE < ? " +
                ONE_ROW_ONLY        );

            // Stall age here is measured on VIRUSSCAN_DATE rather than STORAGE_DATE, so a state-45
            // row is returned only once its scan date is earlier than the cutoff.
            l_pstmt.setTimestamp(1, p_timeErrored);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:153",l_se);
        }
    }




	/**
	 *Uses normal jdbc queries to load objects
	 *
	 */
	public JDBCResultSet getBinaryObjectForVirusRescanNew(JDBCConnection p_dbcon,
															Timestamp p_rescanDate
															)
	    throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement(
                GET_BINARY_OBJECT_SQL       +
                " WHERE ( STORAGE_STATE = " + 48 +
                " OR STORAGE_STATE = " + 60 +
                ") AND " +
                "( VIRUSSCAN_DATE < ? OR VIRUSSCAN_DATE IS NULL) "
                +
                ONE_ROW_ONLY        );

            // One bound cutoff serves both states. The IS NULL branch is needed because a NULL
            // VIRUSSCAN_DATE makes the < test unknown, so rows in state 48 or 60 that were never
            // scanned would otherwise never be selected.
            l_pstmt.setTimestamp(1, p_rescanDate);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:256",l_se);
        }
    }



    /**
     *Uses normal jdbc queries to load objects
     *
     */
    public JDBCResultSet getBinaryObjectForVirusRescanStalled(JDBCConnection p_dbcon, Timestamp p_timeStall)
        throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement( GET_BINARY_OBJECT_SQL       +
                " WHERE ( STORAGE_STATE = " + 43 +
                " OR STORAGE_STATE = " + 44 +
                " ) AND VIRUSSCAN_DATE < ? " +
                ONE_ROW_ONLY        );

            // A row in state 43 or 44 qualifies only when its VIRUSSCAN_DATE is not NULL and is
            // strictly earlier than p_timeStall.
            l_pstmt.setTimestamp(1, p_timeStall);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:70",l_se);
        }
    }

	public DBBinaryObjectStorage getBlob(JDBCConnection p_dbcon, int p_blobID)
	    throws InternalException
	{
        // Only the id is wrapped, with no check that it exists; the cast throws ClassCastException
        // if the connection is not a DB2Connection.
        return new DB2Blob((DB2Connection)p_dbcon, p_blobID);
    }


	/**
	 * returns a result set of all binary objects that can be guaranteed to be identical to p_binaryObject
	 * A more detail explanation is that, they are guaranteed to be identical as long as digests are unique.
	 */
	public JDBCResultSet getDuplicateBinaryObjects(JDBCConnection p_dbcon, String p_digest, int p_blobID)
	    throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // Unlike the single-row finders, this query has no ONE_ROW_ONLY, so every qualifying
            // row is returned and none is locked. BLOB_ID != ? excludes the caller's own row, and
            // rows with any BLOB_STATE or a state below 40 are skipped.
            l_pstmt = p_dbcon
                .prepareStatement(
                    GET_BINARY_OBJECT_SQL   +
                    " WHERE DIGEST = ? "        +
                    " AND BLOB_ID != ? "        +
                    " AND BLOB_STATE IS NULL "  +
                    " AND STORAGE_STATE >= " + 40 );

            l_pstmt.setString(1, p_digest);
            // Example: digest X with id 7 returns rows 3 and 9 if both carry X, have a NULL
            // BLOB_STATE and are in state 40 or above; it never returns row 7 itself.
            l_pstmt.setInt(2, p_blobID);

            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:90",l_se);
        }
    }



	/**
	 * Merges the blob p_blobID into its duplicate p_blobID2 in one DB2 atomic block, so either all
	 * four updates apply or none do.
	 */
	public void binaryObjectsEqual(JDBCConnection p_dbcon, int p_blobID, int p_blobID2)
	    throws InternalException {

        PreparedStatement l_stmt = null;
        try {
            try {

                // Lock both rows, point the file versions at the second binary object,
                // move the reference count over to it and mark the first one for cleanup

                l_stmt = p_dbcon.prepareStatement(
                    "BEGIN ATOMIC "                 +
                    "UPDATE XYF_BLOBS " +
                      "SET BLOB_ID = BLOB_ID " +
                     "WHERE BLOB_ID IN (?, ?); "    +
                    "UPDATE XYF_FILE_VERSIONS "     +
                        " SET BLOB_ID = ? "         +
                        " WHERE BLOB_ID = ?; "      +
                    "UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT + "     +
                        "     (SELECT REF_COUNT FROM XYF_BLOBS "        +
                        "     WHERE BLOB_ID = ? ),  BLOB_STATE = NULL " +
                        "WHERE BLOB_ID = ?; "       +
                    "UPDATE XYF_BLOBS SET REF_COUNT = 0, BLOB_STATE = 'C'," +
                    " STORAGE_STATE = " + 40 +
                    ", DIGEST = NULL" +
                    " WHERE BLOB_ID = ?; "  +
                    "END");

                // Placeholder order: 1 and 2 lock both rows through the no-op update, 3 and 4 move
                // file versions from the first id to the second, 5 reads the first row's REF_COUNT
                // to add to 6 (the second row), and 7 clears the first row.
                l_stmt.setInt(1, p_blobID);
                l_stmt.setInt(2, p_blobID2);
                l_stmt.setInt(3, p_blobID2);
                l_stmt.setInt(4, p_blobID);
                // The count transfer has to run before the last update zeroes the first row, or
                // the subquery would add 0. Example: merging blob 5 (count 2) into blob 9 (count
                // 3) leaves 9 at 5 with a NULL BLOB_STATE, and 5 at 0 flagged 'C'.
                l_stmt.setInt(5, p_blobID);
                l_stmt.setInt(6, p_blobID2);
                // Clearing DIGEST keeps the old row out of later DIGEST = ? matches, and its 'C'
                // flag is what getBinaryObjectsToDelete selects. If the same id is passed twice,
                // that row's count is doubled, then set to 0 and flagged 'C' while file versions
                // still point at it.
                l_stmt.setInt(7, p_blobID);

                l_stmt.execute();
            }
            finally
            {
                // The statement is closed whether execute succeeded or failed; an SQLException
                // from execute or from close is wrapped by the outer catch.
                if(l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch(SQLException l_se)
        {
            throw new InternalException("BinaryObjectSql:100",l_se);
        }
    }

    //
    // Do not filter on storage state.
    //
    public void deleteBinaryObject(JDBCConnection p_dbcon, int p_blobID)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // Storage rows for the id are deleted before its XYF_BLOBS row, inside one atomic
                // block, so a failure in either delete leaves both in place. An id with no rows
                // deletes nothing and raises no error.
                l_stmt = p_dbcon.prepareStatement(
                    "BEGIN ATOMIC "     +
                    "DELETE FROM XYF_BLOB_STORAGE WHERE BLOB_ID = ?; "  +
                    "DELETE FROM XYF_BLOBS WHERE BLOB_ID = ?; " +
                    "END ");

                l_stmt.setInt(1, p_blobID);
                l_stmt.setInt(2, p_blobID);
                l_stmt.execute();
            }
            finally
            {
                if(l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch(SQLException l_se)
        {
            throw new InternalException("BinaryObjectSql:140",l_se);
        }
    }

    public JDBCResultSet getTemporaryDataToDelete(JDBCConnection p_dbcon, Timestamp p_recoveryDays)
        throws InternalException
    {
        PreparedStatement l_pstmt = null;
        ResultSet l_rset = null;

        try
        {
            // There is no ONE_ROW_ONLY here, so all rows in state 48 with a STORAGE_DATE before
            // the cutoff come back at once and without update locks.
            l_pstmt = p_dbcon.prepareStatement(
                GET_BINARY_OBJECT_SQL + "WHERE STORAGE_STATE = " + 48 + " AND " +
                                                                       "STORAGE_DATE < ? " );

            // p_recoveryDays is bound as the Timestamp cutoff, not as a count; a row with a NULL
            // STORAGE_DATE is never returned.
            l_pstmt.setTimestamp(1, p_recoveryDays);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                    l_rset.close();

                if (l_pstmt != null)
                    l_pstmt.close();
            }
            catch(SQLException l_sqe2) {}

            throw new InternalException("BinaryObjectSql:110",l_se);
        }
    }



    public JDBCResultSet getTemporaryDataToDeleteStalled(JDBCConnection p_dbcon, Timestamp p_timeStall)
        throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement( GET_BINARY_OBJECT_SQL   +
               "WHERE STORAGE_STATE = " + 50 +
               " AND STORAGE_DATE < ?" +
               ONE_ROW_ONLY        );


            // State-50 rows are returned one at a time under lock once their STORAGE_DATE is
            // earlier than p_timeStall; a NULL date never qualifies.
            l_pstmt.setTimestamp(1, p_timeStall);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}

            throw new InternalException("BinaryObjectSql:120",l_se);
        }
    }




    public JDBCResultSet getBinaryObjectsToDelete(JDBCConnection p_dbcon)
        throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // A row qualifies either with state 60 and BLOB_STATE 'D', or with BLOB_STATE 'C' in
            // any storage state. The second case covers rows cleared by binaryObjectsEqual, even
            // though that method sets their state to 40.
            l_pstmt = p_dbcon.prepareStatement(
                GET_BINARY_OBJECT_SQL   +
                " WHERE ((STORAGE_STATE = " + 60 +
                " AND BLOB_STATE = 'D') OR BLOB_STATE = 'C')" +
                ONE_ROW_ONLY        );

            l_rset = l_pstmt.executeQuery();

            // An empty result means no row is currently waiting for deletion.
            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch(SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                    l_rset.close();

                if (l_pstmt != null)
                    l_pstmt.close();
            }
            catch(SQLException l_sqe2) {}

            throw new InternalException("BinaryObjectSql:150",l_se);
        }
    }



    public JDBCResultSet getBinaryObjectsToDeleteStalled(JDBCConnection p_dbcon, Timestamp p_timeStall)
        throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset = null;

        try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement(
                GET_BINARY_OBJECT_SQL   +
                "WHERE STORAGE_STATE = " + 70 +
                " AND STORAGE_DATE < ? " +
                ONE_ROW_ONLY        );

            // This is the same strict stall test as the other finders, applied to state-70 rows on
            // STORAGE_DATE.
            l_pstmt.setTimestamp(1, p_timeStall);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:160",l_se);
        }
    }


	public JDBCResultSet areBinaryObjectsRecoverable(JDBCConnection p_dbcon) throws InternalException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {


            // Selects the constant -1 instead of columns, so the caller can only learn whether
            // some row has a RECOVER_DATE; an empty result means no row does. ONE_ROW_ONLY still
            // stops at the first such row and locks it.
            l_stmt = p_dbcon.prepareStatement(
                "SELECT -1 FROM XYF_BLOBS WHERE RECOVER_DATE IS NOT NULL " +
                ONE_ROW_ONLY        );

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        }
        catch(SQLException l_se)
        {
            // The stack trace goes to standard error before the resources are closed and the same
            // exception is wrapped.
            l_se.printStackTrace();
            try
            {
                if (l_rset != null)
                    l_rset.close();

                if (l_stmt != null)
                    l_stmt.close();
            }
            catch(SQLException l_sqe2) {}
            throw new InternalException("BinaryObjectSql:60",l_se);
        }
    }

    /**
     *Uses normal jdbc queries to load objects
     *
     */
    public JDBCResultSet getBinaryObjectForRecovery(JDBCConnection p_dbcon)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // Only rows in states 20, 40 or 48 with a RECOVER_DATE are candidates, one per call.
            // If only rows in other states have a RECOVER_DATE, areBinaryObjectsRecoverable still
            // returns a row but this returns none.
            l_stmt = p_dbcon.prepareStatement(
                GET_BINARY_OBJECT_SQL   +
                " WHERE (STORAGE_STATE = " + 20 +
                " OR STORAGE_STATE = " + 40 +
                " OR STORAGE_STATE = " + 48 +
                ") AND RECOVER_DATE IS NOT NULL" +
                ONE_ROW_ONLY        );

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        }
        catch (SQLException l_se)
        {
            l_se.printStackTrace();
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
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:60",l_se);
        }
    }


	public JDBCResultSet areBinaryObjectsMigratable(JDBCConnection p_dbcon,
	        int p_storageLocation) throws InternalException {

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {


            // The IS NULL branch is needed because BLOB_STATE != 'D' is unknown in SQL when the
            // state is NULL, which would otherwise drop every unflagged row. Rows in state 70 are
            // left out entirely.
            l_stmt = p_dbcon.prepareStatement(
                "SELECT -1 FROM XYF_BLOBS WHERE STORAGE_LOCATION != ? " +
                " AND (BLOB_STATE != 'D' OR " +
                "      BLOB_STATE IS NULL) AND STORAGE_STATE != " + 70
                 + ONE_ROW_ONLY        );
            // Example: with p_storageLocation 2, a state-40 row at location 1 with a NULL
            // BLOB_STATE yields one -1 row. A row already at location 2, or one whose
            // STORAGE_LOCATION is NULL, never does.
            l_stmt.setInt(1, p_storageLocation);

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        }
        catch(SQLException l_se)
        {
            l_se.printStackTrace();
            try
            {
                if (l_rset != null)
                    l_rset.close();

                if (l_stmt != null)
                    l_stmt.close();
            }
            catch(SQLException l_sqe2) {}
            throw new InternalException("BinaryObjectSql:60",l_se);
        }
    }


    /**
     *Uses normal jdbc queries to load objects
     *
     */
    public JDBCResultSet getBinaryObjectForMigration(JDBCConnection p_dbcon, int p_storageLocation)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // This is narrower than areBinaryObjectsMigratable, because only states 20, 40, 48 and
            // 60 qualify. A row in state 30 at another location makes that check return a row,
            // while this finder never returns that row.
            l_stmt = p_dbcon.prepareStatement(
                GET_BINARY_OBJECT_SQL   +
                " WHERE (STORAGE_STATE = " + 20 +
                " OR STORAGE_STATE = " + 40 +
                " OR STORAGE_STATE = " + 48 +
                " OR STORAGE_STATE = " + 60 +
                ") AND STORAGE_LOCATION != ? " +
                " AND (BLOB_STATE != 'D' OR " +
                "      BLOB_STATE IS NULL) "
                + ONE_ROW_ONLY        );

            // The location binds the only placeholder; the BLOB_STATE test uses the same
            // NULL-aware form as the migratable check.
            l_stmt.setInt(1, p_storageLocation);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
        }
        catch (SQLException l_se)
        {
            l_se.printStackTrace();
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
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:60",l_se);
        }
    }


	/**
	* Returns a binary object left in a failed or in-progress state since before p_timeStall,
	* so that it can be recovered whether it was left by another thread or by this one before a crash.
    *
    */
	public JDBCResultSet getBinaryObjectFailedFromOtherThreads(JDBCConnection p_dbcon,
					Timestamp p_timeStall)
        throws InternalException
    {
        PreparedStatement l_pstmt = null;
		ResultSet l_rset =null;
		try
        {
            // "For update" returns write locks, making the query slower.
            // However, it insures that multiple query for the same binary object do not occur
            l_pstmt = p_dbcon
            .prepareStatement( GET_BINARY_OBJECT_SQL   +
               " WHERE (STORAGE_STATE = " + 80 +
               " OR STORAGE_STATE = "	+ 90 +
               " OR STORAGE_STATE = "	+ 100 +
               " OR STORAGE_STATE = "	+ 110 +
               " OR STORAGE_STATE = "	 + 120 +
               " OR STORAGE_STATE = "	 + 130 +
               " OR STORAGE_STATE = "	 + 140 +
			 ")"        +
			 " AND STORAGE_DATE < ? "                  +
               ONE_ROW_ONLY        );


            l_pstmt.setTimestamp(1, p_timeStall);
            l_rset = l_pstmt.executeQuery();

            return p_dbcon.getJDBCResultSet(l_pstmt, l_rset);
        }
        catch (SQLException l_se)
        {
            try
            {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_pstmt != null)
                {
                    l_pstmt.close();
                }
            }
            catch (SQLException l_sqe2)
            {}
            throw new InternalException("BinaryObjectSql:70",l_se);
        }
    }


    /**
     * Every finder in this class extends this column list. The trailing space after the table name
     * lets WHERE clauses be appended with or without their own leading space, and both forms
     * appear above. The field is not final, so reassigning it changes every query built
     * afterwards.
     */
    protected static String GET_BINARY_OBJECT_SQL   =
        "SELECT "   +       "BLOB_ID, "                 +
                            "REF_COUNT, "               +
                            "BLOB_SIZE, "               +
                            "BLOB_STATE, "              +
                            "STORAGE_STATE, "           +
                            "STORAGE_DATE, "            +
                            "DIGEST, "                  +
                            "STORAGE_LOCATION, "        +
                            "STORAGE_FILENAME, "        +
                            "TEMPORARY_STORAGE_LOCATION, " +
                            "TEMPORARY_STORAGE_FILENAME, " +
                            "DATA, "        +
                            "RECOVER_DATE " +
        "FROM "    +        "XYF_BLOBS ";


	/**
	 * The leading space lets this follow a placeholder or closing parenthesis directly. FETCH
	 * FIRST 1 ROW ONLY limits each finder to one row, and FOR UPDATE takes update locks on that
	 * row, held until the caller's transaction commits or rolls back.
	 */
	private static String ONE_ROW_ONLY = " FETCH FIRST 1 ROW ONLY FOR UPDATE ";

	/**
	 * Registers this class's revision header with ClassVersionCache when the class is initialised,
	 * and keeps the value it returns.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass(
		"$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/BinaryObjectSql.java,v 42.1 2005/03/30 22:41:03 devuser Exp $");




}
