/*
 * Holds the DB2 statements that delete, overlay or re-point file revisions while keeping blob
 * reference counts in step. Each method sends one BEGIN ATOMIC compound statement, so its steps
 * all take effect together or not at all. When a blob's count drops to zero, the blob is marked
 * 'D' and its digest is cleared. Deletions also leave a row in XYF_DELETE_HISTORY. Statements are
 * closed in a finally block, and any SQLException, including one from close, is rethrown as an
 * InternalException tagged with a fixed code.
 */
package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Subclass of the RevisionSql class in the parent sql package, holding DB2 syntax for its revision
 * operations.
 */
public class RevisionSql extends com.bridelin.fileSystem.sql.RevisionSql
	{
	
	/**
	 * <b><A>INTERNAL USE ONLY</A></b><br>
	 * Removes the given version of the given file
	 * 
	 */
	public boolean deleteRevision(JDBCConnection p_dbcon, java.sql.Timestamp p_deletionDate, int p_deletingUser, int p_fileID, int p_version, String p_fullPath, int p_virtualServerID) throws InternalException{
		// Kept outside the inner try so the finally block can close whatever was prepared, even if
		// binding or execution fails.
		PreparedStatement l_stmt = null;
		try
    	    {
            try
                {
                /**
                 * Decrement the refcount on the blob, mark as deleted (and
                 * remove digest) if appropriate
                 */
                l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC "
                		+ "UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, "
                        +                "BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, "
                        +                "DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END "
                        + " WHERE BLOB_ID IN (SELECT BLOB_ID "
                        + " FROM XYF_FILE_VERSIONS "
                        + " WHERE FILE_ID = ? AND VERSION = ?); "
                        + "INSERT INTO XYF_DELETE_HISTORY "
                        + " (FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, "
                        + " REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, "
                        + " BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME ) "
                        + " SELECT V.FILE_VERSION_ID, V.FILE_ID, "
                        +	" ?||'', ?+0, "
                        + " V.VERSION, CAST(? AS TIMESTAMP), B.BLOB_SIZE, ?+0, "
                        +	" B.BLOB_ID, B.STORAGE_LOCATION, "
                        + " B.STORAGE_FILENAME "
                        + " FROM XYF_FILE_VERSIONS V, XYF_BLOBS B "
                        + " WHERE " 
                        + 	"V.BLOB_ID = B.BLOB_ID "
                        +	" AND V.FILE_ID = ? AND V.VERSION = ?; "
                        +  "DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = ? AND VERSION = ?; "
                        +  "DELETE FROM XYF_FILE_PROPERTIES WHERE FILE_ID = ? AND VERSION_NUMBER = ?; "
                        +  "DELETE FROM XYF_FILE_INDEXED_PROPS WHERE FILE_ID = ? AND VERSION_NUMBER = ?; "
                        + "END "
                		);
                // Fourteen markers, bound in text order: file and version for the blob update,
                // then path, server, date and user, then four file/version pairs for the insert
                // and the three deletes.
                int paramIndex=1;
                l_stmt.setInt(paramIndex++,p_fileID);
                l_stmt.setInt(paramIndex++,p_version);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(paramIndex++, p_fullPath);
	        	l_stmt.setInt(paramIndex++, p_virtualServerID);
                l_stmt.setTimestamp(paramIndex++, p_deletionDate);
                l_stmt.setInt(paramIndex++, p_deletingUser);
                l_stmt.setInt(paramIndex++,p_fileID);
                l_stmt.setInt(paramIndex++,p_version);
                l_stmt.setInt(paramIndex++,p_fileID);
                l_stmt.setInt(paramIndex++,p_version);
                l_stmt.setInt(paramIndex++,p_fileID);
                l_stmt.setInt(paramIndex++,p_version);
                l_stmt.setInt(paramIndex++,p_fileID);
                l_stmt.setInt(paramIndex++,p_version);
                // If no version matches, every step touches zero rows, and the method still
                // returns true.
                l_stmt.execute();
                }
    		finally
                {
                if (l_stmt!=null)
                    {
                    l_stmt.close();
                    l_stmt=null;
                    }
                }
    	    }
		catch (SQLException l_sqe)
    		{
      		throw new InternalException("RevisionSql:174", l_sqe);
    		}
  
  		// Reached only on success, so the result is always true; failures come out as
  		// InternalException.
  		return true;
	}


	public void deleteRevisions(JDBCConnection p_dbcon, java.sql.Timestamp p_deletionDate, int p_deletingUser, int p_fileID, String p_fullPath, int p_virtualServerID) throws InternalException{
		PreparedStatement l_stmt = null;
		try
			{
			try
				{
				/**
				 * Decrement the refcount on the blob, mark as deleted (and
				 * remove digest) if appropriate
				 */
				l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC "
						+ "UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - "
						+ "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?),"
						+ "                     BLOB_STATE = CASE WHEN REF_COUNT <= "
						+ "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?)"
						+ "              THEN 'D' ELSE BLOB_STATE END,"
						+ "                     DIGEST = CASE WHEN REF_COUNT <= "
						+ "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?)"
						+ "              THEN NULL ELSE DIGEST END "
						+ " WHERE BLOB_ID IN (SELECT BLOB_ID "
						+ " FROM XYF_FILE_VERSIONS "
						+ " WHERE FILE_ID = ?); "
						+ "INSERT INTO XYF_DELETE_HISTORY "
						+ " (FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, "
						+ " REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, "
						+ " BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME ) "
						+ "SELECT V.FILE_VERSION_ID, V.FILE_ID, "
						+ " ?||'', ?+0, "
						+ " V.VERSION, CAST (? AS TIMESTAMP), B.BLOB_SIZE, ?+0, "
						+ " B.BLOB_ID, B.STORAGE_LOCATION, "
						+ " B.STORAGE_FILENAME "
						+ " FROM XYF_FILE_VERSIONS V, XYF_BLOBS B "
						+ " WHERE V.BLOB_ID = B.BLOB_ID "
						+ " AND V.FILE_ID = ?; "
						+ " DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = ?;"
						+ "END "
				);
				// Ten markers: the file ID for the three counting subqueries and the blob filter,
				// then path, server, date and user, then the file ID for the insert and for the
				// delete.
				int paramIndex=1;
				l_stmt.setInt(paramIndex++,p_fileID);
				l_stmt.setInt(paramIndex++,p_fileID);
				l_stmt.setInt(paramIndex++,p_fileID);
				l_stmt.setInt(paramIndex++,p_fileID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(paramIndex++, p_fullPath);
	        	l_stmt.setInt(paramIndex++, p_virtualServerID);
				l_stmt.setTimestamp(paramIndex++, p_deletionDate);
				l_stmt.setInt(paramIndex++, p_deletingUser);
				l_stmt.setInt(paramIndex++,p_fileID);
				l_stmt.setInt(paramIndex++,p_fileID);
				// The history insert writes one row per version, all with the same path, date and
				// user.
				l_stmt.execute();
				}
			finally
				{
				if (l_stmt!=null)
					{
					l_stmt.close();
					l_stmt=null;
					}
				}
			}
		catch (SQLException l_sqe)
			{
	  		throw new InternalException("RevisionSql:50", l_sqe);
			}
	  	}


	/**
	 * Replaces a revision's content in place: the version keeps its FILE_VERSION_ID but points at
	 * p_blobID with a new creator and date.
	 */
	public void overlayRevision(JDBCConnection p_dbcon, int p_revID, int p_creatingUser, java.sql.Timestamp p_creationDate, int p_blobID, int p_oldBlobID) throws InternalException{
  		PreparedStatement l_stmt = null;
  		try
      		{
            try
                {
                /**
                 * We must ensure that the refCount count on the old blob is decremented
                 * and that the state is set to 'D' if appropriate and that the digest
                 * is removed if appropriate.
                 */
                l_stmt = p_dbcon.prepareStatement("BEGIN ATOMIC "
                		+ "UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, "
                        +                "BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, "
                        +                "DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END "
                        + " WHERE BLOB_ID = ?; "
                        + "UPDATE XYF_FILE_VERSIONS "
                        + " SET CREATION_DATE = ?, "
                        +     "CREATED_BY    = ?, "
                        +     "BLOB_ID       = ? "
                        + "WHERE FILE_VERSION_ID = ?; "
                        + "END "
                		);
                // Markers follow the text: old blob, date, user, new blob, then the version to
                // update.
                l_stmt.setInt(1,p_oldBlobID);
  	        	l_stmt.setTimestamp(2, p_creationDate);
                l_stmt.setInt(3,p_creatingUser);
                l_stmt.setInt(4,p_blobID);
                l_stmt.setInt(5,p_revID);
                l_stmt.execute();
                }
            finally
                {
                if (l_stmt!=null)
                    {
                    l_stmt.close();
                    l_stmt=null;
                    }
                }
      		}
  		catch (SQLException l_sqe)
      		{
        	throw new InternalException("RevisionSql:504", l_sqe);
      		}
    } 





	/**
	 * <B><A>INTERNAL USE ONLY</A></B><BR>
	 * Updates the BlobID foreign key for a given FileVersionID in XYF_FileVersions 
	 * @param p_dbcon a JDBCConnection to use
	 * @param p_fileVersionID fileVersionID to update
	 * @param p_blobID a blobID to set
	 */
	public void setBlobID(JDBCConnection p_dbcon, int p_fileVersionID, int p_blobID) throws InternalException
		{
		PreparedStatement l_stmt=null;
		try
			{
			try
				{
		        
				// The first UPDATE finds the old blob through the version's current BLOB_ID, so it
				// must run before the second UPDATE re-points the version, or the new blob would
				// be decremented instead. The XYF_FILES update changes the size only when this
				// version is the file's HIGHEST_VERSION; for version 2 of a file whose highest is
				// 3, the subquery is empty and the size stays as it is.
				l_stmt=p_dbcon.prepareStatement("BEGIN ATOMIC "+
		        		
					" UPDATE XYF_BLOBS SET "+
		            "    REF_COUNT = REF_COUNT - 1, "+
		            "    BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, "+
		            "    DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END "+
		            " WHERE BLOB_ID "+
		            " IN (SELECT BLOB_ID FROM XYF_FILE_VERSIONS XFV WHERE XFV.FILE_VERSION_ID = ?); "+
		            
		            
					" UPDATE XYF_FILE_VERSIONS SET BLOB_ID = ? "+
					" WHERE FILE_VERSION_ID = ?; "+
		            
		            
		            " UPDATE XYF_FILES SET FILE_SIZE = "+
		            "    (SELECT BLOB_SIZE FROM XYF_BLOBS WHERE BLOB_ID = ?) "+
		            " WHERE FILE_ID IN "+
		            "    (SELECT XF.FILE_ID FROM XYF_FILE_VERSIONS XFV, XYF_FILES XF "+
		            "       WHERE XFV.FILE_ID = XF.FILE_ID AND "+
		            "                    XFV.VERSION = XF.HIGHEST_VERSION AND "+
		            "                    XFV.FILE_VERSION_ID = ?); "+
				"END"
		        );
		
				// UPDATE XYF_BLOBS
		        l_stmt.setInt(1,p_fileVersionID);
		
				// THEN UPDATE XYF_FILE_VERSIONS
		        l_stmt.setInt(2,p_blobID);
		        // The version being re-pointed; marker 1 bound this same ID for the blob lookup.
		        l_stmt.setInt(3,p_fileVersionID);
		
		        // THEN UPDATE XYF_FILES
		        l_stmt.setInt(4,p_blobID);
		        // Limits the size update to the file that owns this version.
		        l_stmt.setInt(5,p_fileVersionID);
		        l_stmt.execute();
				}
			finally
				{
				if (l_stmt!=null)
					{
					l_stmt.close();
					l_stmt=null;
					}
				}
			}
		catch (SQLException l_sqle)
			{
			throw new InternalException("RevisionSql:600",l_sqle);
			}
		}

	/**
	 * Runs addClass once, when the class is loaded, and keeps the string it returns.
	 */
	private static final String RCSVersion = com.bridelin.common.api.ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/RevisionSql.java,v 42.3 2004/10/26 19:37:47 devuser1 Exp $");
	}
