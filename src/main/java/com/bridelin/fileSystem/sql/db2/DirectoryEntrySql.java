package com.bridelin.fileSystem.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 * This is the DB2 version of the DirectoryEntrySql class.
 * the DirectoryEntrySql class is responsible for all direct
 * sql of this type of sql statements.
 */
public class DirectoryEntrySql extends com.bridelin.fileSystem.sql.DirectoryEntrySql
{
	/*************************************************************
	 * Inserts a new entry in a single atomic block.  The way the
	 * permissions are inserted depends on p_inheritAceFromEntry and p_move.
	 * 
	 * Sets the FILE_ID, MIME_TYPE, OWNER_PRINCIPAL_ID, REVISIONABLE_FLAG, and OWNER_INHERIT_* fields
	 * and the related information in the XYF_FILES table.
	 * Sets the appropriate instances of the XYF_ENTRY_ACLS 
	 * Sets FILE_ID, FULL_PATH, PARENT_ID, FILE_NAME for the associated DirectoryEntry object in the XYF_URLS table
	 * 
	 * @param p_inheritAceFromEntry The entry to inherit ACEs from, or null for no inherited ACEs.
	 */
	public void commonInsertLogic(JDBCConnection p_dbcon, int p_fileID, int p_parentID, String p_type, String p_direntName, int p_virtualServer, int p_ownerPrincipalID, String p_contentType, String p_contentLanguage, long p_fileSize, boolean p_revisionable, boolean p_ownerChildInheritDeleteable, boolean p_ownerChildInheritWriteable, int p_versioningFlags, String p_childInheritOnCreate, Timestamp p_creationDate, int p_createdBy, Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProperties, int p_latestVersion, long p_quota, boolean p_quotaLocked, boolean p_move, String p_preMoveName, String p_trashCanPath, String p_fileName, DirectoryEntry p_inheritAceFromEntry, int p_highestVersion, boolean p_hasSubscriptions, int p_pathID) throws InternalException
	{
		// Every branch leaves exactly two markers, the new FILE_ID and a source id, so the later
		// bindings at 28 and 29 and the XYF_URLS bindings at 30 to 35 keep fixed numbers.
		String l_insertClause=""; 
		
		//if there is no entry to inherit from then insert a single ACE
			//with all flags off
		if(p_inheritAceFromEntry==null)
		{
			// With no source entry, marker 29 is bound to 1, so the new entry gets a single ACE
			// for principal 1 with every flag off.
			l_insertClause=	
					" VALUES (?, ?, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N'); ";
		}
		//else if inheriting from a directory (and not moving), use its
			//child-inherit flags as the new entry's flags
		else if(p_inheritAceFromEntry instanceof FileSystemDirectory && !p_move)
		{
			// The ?+0 gives the FILE_ID marker in the select list an integer type, which DB2
			// needs. The new entry's direct flags come from the source's child-inherit flags. Only
			// ACEs with some child-inherit flag set, or principal 1, are copied.
			l_insertClause="SELECT ?+0, PRINCIPAL_ID, " +
				"CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
				"CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, " +
				"CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
				"CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
				"FROM XYF_ENTRY_ACLS WHERE FILE_ID = ? AND " +
				"(CHILD_INHERIT_READ_FLAG = 'Y' OR CHILD_INHERIT_WRITE_FLAG = 'Y' " +
				"OR CHILD_INHERIT_DELETE_FLAG = 'Y' OR CHILD_INHERIT_PERMISSION_FLAG = 'Y' OR PRINCIPAL_ID = 1); ";
		}
		//otherwise copy the ACEs as they are
		else
		{
			l_insertClause="SELECT ?+0, PRINCIPAL_ID, " +
				"READ_FLAG, WRITE_FLAG, " +
				"DELETE_FLAG, PERMISSION_FLAG, " +
				"CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
				"CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
				"FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; ";
		}	 
		
		PreparedStatement l_stmt = null;
		
		try
		{
			// The inner finally closes the statement on every path. The outer catch also turns an
			// SQLException from that close into an InternalException.
			try
			{
				l_stmt = p_dbcon.prepareStatement(
						
						//we use an atomic block here so we don't have to commit the transaction immediately.
						"BEGIN ATOMIC " + 
								
						"INSERT INTO XYF_FILES (" +
							"FILE_ID, " +
							"FILE_TYPE_CODE, " +
							"OWNER_PRINCIPAL_ID, " +
							" MIME_TYPE, " +
							"CONTENT_LANGUAGE, " +
							"FILE_SIZE, " +
							"REVISIONABLE_FLAG, " +
							" OWNER_DELETE_FLAG, " +
							"OWNER_WRITE_FLAG, " +
							" OWNER_INHERIT_DELETE_FLAG, " +
							"OWNER_INHERIT_WRITE_FLAG, " +
							" VERSIONING_FLAGS, " +
							"CHILD_INHERIT_ON_CREATE, " + 
							" CREATION_DATE, " +
							"CREATED_BY, " +
							"LAST_UPDATE_DATE, " + 
							" LAST_UPDATED_BY, " +
							"LOGGING_FLAG, " +
							"HAS_LOCKS, " +
							"HAS_DEAD_PROPERTIES, " + 
							" LATEST_VERSION, " + 
							"QUOTA, " +
							"QUOTA_LOCKED, " + 
							" PRE_MOVE_NAME, " + 
							"TRASHCAN_PATH, " +
							" HIGHEST_VERSION, " +
							" HAS_SUBSCRIPTIONS) " +
						
	          " VALUES (?, ?, ?, " +
								" ?, ?, ?, ?, " +
								" ?, ?, " +
								" ?, ?, " +
								" ?, ?, " +
								" ?, ?, ?, " +
								" ?, ?, ?, ?, " +
								" ?, ?, ?, " +
								" ?, ?, ?, ?); " +
			
				  //insert into xyf_entry_acls selectStmt
					"INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, " +
							"READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
							"CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
							"CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) " + 
						l_insertClause +
						
					//insert into xyf_urls PreparedStatement
					"INSERT INTO XYF_URLS " +
						"(FILE_ID, " +
						"FULL_PATH, " +
						"PARENT_ID, " +
						"FILE_NAME, " +
						"VIRTUAL_SERVER, " +
						"PATH_ID) " +
							
						"VALUES " +
						"(?, ?, " + 
						 "?, ?, " +
						 "?, ?); " +
				    	
				    	//end of atomic block
					"END" );
				
				//main XYF_FILES table settings
				l_stmt.setInt(1, p_fileID);
				l_stmt.setString(2, p_type);
				l_stmt.setInt(3, p_ownerPrincipalID);	
				l_stmt.setString(4, p_contentType);
				l_stmt.setString(5, p_contentLanguage);
				l_stmt.setLong(6, p_fileSize);
				if(p_revisionable)
					l_stmt.setString(7,"Y");
				else
					l_stmt.setString(7,"N");
				// Markers 8 and 10 both take the child-inherit delete argument, and 9 and 11 both
				// take the child-inherit write argument, so a new entry's owner flags start equal
				// to its owner-inherit flags.
				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(8,"Y");
				else
					l_stmt.setString(8,"N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(9,"Y");
				else
					l_stmt.setString(9,"N");
				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(10,"Y");
				else
					l_stmt.setString(10,"N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(11,"Y");
				else
					l_stmt.setString(11,"N");
				l_stmt.setInt(12, p_versioningFlags);
				((JDBCPreparedStatement)l_stmt).setUTF8String(13, p_childInheritOnCreate);
				l_stmt.setTimestamp(14, p_creationDate);
				l_stmt.setInt(15, p_createdBy);
				l_stmt.setTimestamp(16, p_lastUpdateDate);
				l_stmt.setInt(17, p_lastUpdatedBy);
				if(p_logging)
					l_stmt.setString(18,"Y");
				else
					l_stmt.setString(18,"N");
				if(p_hasLocks)
					l_stmt.setString(19,"Y");
				else
					l_stmt.setString(19,"N");
				if(p_hasDeadProperties)
					l_stmt.setString(20,"Y");
				else
					l_stmt.setString(20,"N");
				l_stmt.setInt(21, p_latestVersion);
				// A quota of -1 is stored as NULL. Any other value, including 0, is stored as
				// given.
				if(p_quota==-1)
					l_stmt.setNull(22,Types.INTEGER);
				else
					l_stmt.setLong(22,p_quota);
				if(p_quotaLocked)
					l_stmt.setString(23,"Y");
				else
					l_stmt.setString(23,"N");
				((JDBCPreparedStatement)l_stmt).setUTF8String(24, p_preMoveName);
				((JDBCPreparedStatement)l_stmt).setUTF8String(25, p_trashCanPath);
				l_stmt.setInt(26, p_highestVersion);
				if(p_hasSubscriptions)
						l_stmt.setString(27, "Y");
					else
						l_stmt.setString(27, "N");
				
				//ACL information.  With no entry to inherit from, principal 1
					//is used as the second placeholder
				if(p_inheritAceFromEntry==null)
				{
					l_stmt.setInt(28, p_fileID);
					l_stmt.setInt(29, 1);
				}
				else
				{
					l_stmt.setInt(28, p_fileID);
					l_stmt.setInt(29, p_inheritAceFromEntry.getID());
				}
				
				//xyf_urls PreparedStatement settings
				l_stmt.setInt(30, p_fileID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(31, p_direntName);
				l_stmt.setInt(32, p_parentID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(33, p_fileName);
				l_stmt.setInt(34, p_virtualServer);
				l_stmt.setInt(35, p_pathID);
				
				// execute is used because the compound BEGIN ATOMIC statement returns no single
				// update count.
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch(java.sql.SQLException l_sqe)
		{
			throw new InternalException("DirectoryEntrySql:540", l_sqe);
		}
	}
	
	/********************************************************************
	 * Removes all of the information from XYF_FILES, XYF_URLS, XYF_ENTRY_ACLS,
	 * XYF_COMMENTS and the property tables that is associated with DirectoryEntry object
	 * identified by the FILE_ID field. 
	 * 
	 * @param p_fileID The ID of the entry being deleted
	 */
	public void commonDeleteLogic(JDBCConnection p_dbcon, int p_fileID) throws InternalException
	{		
		PreparedStatement l_stmt=null;
		
		try
		{
			try
			{
				//delete from all related tables in one DB2 atomic block.
				l_stmt=p_dbcon.prepareStatement("BEGIN ATOMIC " +
							"DELETE FROM XYF_FILES WHERE FILE_ID = ?; " +
							"DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; " +
							"DELETE FROM XYF_FILE_PROPERTIES WHERE FILE_ID = ?; " +
							"DELETE FROM XYF_FILE_INDEXED_PROPS WHERE FILE_ID = ?; " +
							"DELETE FROM XYF_PROPERTY_NAMESPACES WHERE FILE_ID = ?; " +
							"DELETE FROM XYF_URLS WHERE FILE_ID = ?; " +
							"DELETE FROM XYF_COMMENTS WHERE FILE_ID = ?; END ");
						
				l_stmt.setInt(1, p_fileID);
				l_stmt.setInt(2, p_fileID);
				l_stmt.setInt(3, p_fileID);
				l_stmt.setInt(4, p_fileID);
				l_stmt.setInt(5, p_fileID);
				l_stmt.setInt(6, p_fileID);
				l_stmt.setInt(7, p_fileID);
				
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("DirectoryEntrySql:20", l_se);
		}
	}
	
	
	/***************************************************************
	 * Builds the sql string that queries directory entries with the given
	 * from, where, order by and limit parts.
	 * 
	 * @param p_type The filetype code
	 * @param p_inlineViews 
	 * @param p_from Depending on the type of search "XYF_SID_LOCKS" etc.
	 * @param p_limit -1 will guarantee it won't be used
	 */
	public String createDirEntQuerySql(int p_type, Vector p_inlineViews, String p_from, String p_where, String p_orderBy, boolean p_lockDBRow, int p_limit, JDBCConnection p_dbcon)
	{
		StringBuffer l_sql=new StringBuffer();
		
		// The ?+0 inside XYF_PERMISSIONS is the first marker of the query. Any markers in inline
		// views, p_from and p_where follow it in that order.
		l_sql.append("SELECT XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID, "
				+ "  XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG, "
				+ "  XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF.CREATION_DATE, "
				+ "  XF.CREATED_BY, XF.LAST_UPDATE_DATE, XF.LAST_UPDATED_BY, "
				+ "  (SELECT SUM(XO.FILE_SIZE) FROM XYF_SIZE_OFFSET XO WHERE XO.FILE_ID = " + 
				"XF.FILE_ID), "
				+ "  XF.FILE_SIZE, "
				+ "  CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA, "
				+ "  XF.LOGGING_FLAG, XF.HAS_LOCKS, "
				+ "  XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION, "
				+ "  XF.QUOTA_LOCKED, XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, XU.VIRTUAL_SERVER, "
				+ "  XYF_PERMISSIONS(XF.FILE_ID, ?+0), XF.HIGHEST_VERSION, "
				+ "  VERSIONING_FLAGS, "
				+ "  XF.CONTENT_LANGUAGE, "
				+ "  XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG, "
				+ "  XF.CHILD_INHERIT_ON_CREATE, "
				+ "  XF.HAS_SUBSCRIPTIONS, XU.PATH_ID, "
				+ "  XFIP.STRING1, XFIP.STRING2, XFIP.STRING3, XFIP.STRING4, XFIP.STRING5, "
				+ "  XFIP.LONG1, XFIP.LONG2, XFIP.LONG3, XFIP.LONG4, XFIP.LONG5, "
				+ "  XFIP.TIMESTAMP1, XFIP.TIMESTAMP2, XFIP.TIMESTAMP3, "
				+ "  XFIP.TIMESTAMP4, XFIP.TIMESTAMP5 ");
		
			//append any inner views
			l_sql.append(" FROM ");
			if(p_inlineViews!=null && p_inlineViews.size()>0)
				for(int i=0; i<p_inlineViews.size(); i++)
				{
					// Each inline view is followed by a comma, because the views are comma-joined
					// ahead of XYF_FILES.
					l_sql.append(((CustomPropertyInlineView)p_inlineViews.elementAt(i)).getInlineViewsSql());
					l_sql.append(", ");
				}
			
			// The outer join keeps entries that have no indexed-property row, whose STRING, LONG
			// and TIMESTAMP columns then come back NULL. Only the row for HIGHEST_VERSION is
			// joined.
			l_sql.append(	"XYF_FILES XF "
				+ "      LEFT OUTER JOIN XYF_FILE_INDEXED_PROPS XFIP "
				+ "      ON (XF.FILE_ID = XFIP.FILE_ID "
				+ "      AND XF.HIGHEST_VERSION = XFIP.VERSION_NUMBER),"
				+ "      XYF_URLS XU ");
		
		//add the specified from clause
		l_sql.append(p_from);
		// p_from is appended straight after XYF_URLS XU, so it must be empty or start with its own
		// comma or JOIN. p_where must be empty or start with AND.
		l_sql.append(		" WHERE XU.FILE_ID = XF.FILE_ID ");
		
		//add the specified where clause
		l_sql.append(p_where);
		
		//add in the order by if necessary
		if(p_orderBy!=null && p_orderBy.length()>0 && !p_orderBy.equals(" "))
		{
			// ORDER BY follows p_where directly, so p_where must end in a space. An order-by that
			// is null, empty or a single space is skipped.
			l_sql.append("ORDER BY ");
			l_sql.append(p_orderBy);
		}
		
		//add in the limit of it exists
		if(p_limit!=-1)
		{
			//limit the max results
			l_sql.append(" FETCH FIRST ");
			l_sql.append(p_limit);
			l_sql.append(" ROWS ONLY ");
		}
		
		return l_sql.toString();
	}
	
	/*** 
	 * Returns the string that makes up the where portion of the sql for getDirectoryEntry
	 * 
	 */
	public String getReadableOnlyWhere()
	{
		// This adds three markers, which the caller binds in order after those already in the
		// query.
		return " AND (SUBSTR(XYF_PERMISSIONS(XF.FILE_ID, ?+0),1,1) = 'Y' OR XF.OWNER_PRINCIPAL_ID = ?+0 " +
				"OR SUBSTR(XYF_PERMISSIONS(XF.FILE_ID, ?+0),1,11) = 'NNNNNNNN00#') ";
	}
	
	/**********************************************************
	 * This creates the where clause to add to the "getDirectoryEntry" sql.
	 * This is used to limit quieries to the correct virtual server and to only
	 * a specific depth.
	 * 
	 * @param p_depth 1 for the entries immediately below, 2 for all entries below
	 * @param p_fullPath the full path of the resource to get the depth below of
	 */
	public String getDepthAndFullPathWhere(int p_depth, String p_fullPath)
	{
		// Marker count depends on the arguments. Depth 2 at the root gives 1. Depth 1 below the
		// root gives 4: server, path, path, server. Depth 1 at the root gives 2. Depth 2 below the
		// root gives 3. Any other depth gives 2, matching the exact path only.
		StringBuffer l_depthWhere= new StringBuffer(" AND XU.VIRTUAL_SERVER = ? ");
		
		// the only depth where depth does not matter is when we are looking
		// for all entries below the root directory
		if(p_depth!=2 || (!p_fullPath.equals("") && !p_fullPath.equals("/")))
		{
			l_depthWhere.append(" AND (XU.FULL_PATH = ? ");
			
			if(p_depth==1)
			{
				//if dir/itemCollection depth is one level below
				if(!p_fullPath.equals("") && !p_fullPath.equals("/"))
					l_depthWhere.append( "OR XU.PARENT_ID = (SELECT FILE_ID FROM XYF_URLS " +
							"WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ?) ");
				//else if:  dir/itemCollection is the root directory
				else
					l_depthWhere.append( "OR XU.PARENT_ID = 0 ");
			}
			else if(p_depth==2)
			{
				// The Java "\\" is a single backslash in SQL, so a % or _ in the bound path
				// matches literally only if the caller escapes it with a backslash.
				l_depthWhere.append( "OR " +
						"(XU.FULL_PATH LIKE ?||'/%' ESCAPE '\\' )");
			}
			
			l_depthWhere.append(") ");
		}		
		
		return l_depthWhere.toString();
	}
	
	/********************************************************************
	 * Runs the queury that returns a JDBCResultSet containing the single row
	 * found for the query that specifies a file with a specific version
	 * 
	 */
	public JDBCResultSet getDirectoryEntryWithRevisionFromFullPath(JDBCConnection p_dbcon,
			int p_virtualServer, String p_href, String p_rootDir, String p_secondLevelDir,
			int p_revision, int p_accessingUserPrincipalID) throws InternalException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset = null;
		
		try
		{
			l_stmt=p_dbcon.prepareStatement(
					"SELECT XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID, " +
					  "XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG, " +
					  "XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF.CREATION_DATE, " +
					  "XF.CREATED_BY, XF.LAST_UPDATE_DATE, XF.LAST_UPDATED_BY, " +
					  "XF.FILE_SIZE,"+
					  " CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA, " +
					  "XF.LOGGING_FLAG, XF.HAS_LOCKS, " +
					  "XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION, " +
					  "XF.QUOTA_LOCKED, XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, XU.VIRTUAL_SERVER, " +
					  "XYF_PERMISSIONS(XF.FILE_ID, ?+0), " +
					  "XFV.FILE_VERSION_ID, XFV.CREATION_DATE, XFV.CREATED_BY,  "+
					  "XFV.VERSION, XFV.BLOB_ID, XB.BLOB_SIZE, XB.DATA,"+
					  " XB.STORAGE_STATE, XB.STORAGE_DATE, XB.STORAGE_LOCATION, "+
					  "XB.STORAGE_FILENAME, XB.TEMPORARY_STORAGE_LOCATION, "+
					  "XB.TEMPORARY_STORAGE_FILENAME, XB.REF_COUNT, XB.BLOB_STATE, "+
					  "XBU.PERIOD_START, XBU.BYTES_THIS_PERIOD, XBU.BYTES_TOTAL, "+
					  "XB.DIGEST, XF.HIGHEST_VERSION, "+
					  "XF.VERSIONING_FLAGS, "+
					  "XF.CONTENT_LANGUAGE, XB.RECOVER_DATE, "+
					  "XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG, XFV.VER_COMMENT, "+
					  "XF.CHILD_INHERIT_ON_CREATE, "+
					  "XF.HAS_SUBSCRIPTIONS, "+ 
					  "XU.PATH_ID "+
					"FROM "+
					  "XYF_URLS XU LEFT JOIN XYF_FILES XF ON (XU.FILE_ID = XF.FILE_ID) "+
					  " LEFT OUTER JOIN XYF_FILE_VERSIONS XFV ON (XF.FILE_ID = XFV.FILE_ID "+
					    " AND XFV.VERSION =  CASE WHEN ? = -1 THEN XF.LATEST_VERSION ELSE ? END) "+
					  " LEFT OUTER JOIN XYF_BLOBS XB ON (XFV.BLOB_ID = XB.BLOB_ID), "+
					  "XYF_BANDWIDTH_USAGE XBU "+
					"WHERE XBU.BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM "+
					  " (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "+
					  " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "+
					  " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "+
					  " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY LIKE ?||'/%' AND DIRECTORY || '/%' LIKE ? AND DIRECTORY_VIRTUAL_SERVER=? "+
					  " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') AS BWID) "+
					  "AND XU.VIRTUAL_SERVER = ? AND XU.FULL_PATH = ? " );

			// Binding order follows the text: principal, revision twice, then directory and
			// virtual server pairs, then the href for the final match.
			l_stmt.setInt(1, p_accessingUserPrincipalID);
			l_stmt.setInt(2, p_revision);
			l_stmt.setInt(3, p_revision);
			((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_rootDir);
			l_stmt.setInt(5, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_secondLevelDir);
			l_stmt.setInt(7, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(8, p_href);
			l_stmt.setInt(9, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(10, p_secondLevelDir);
			((JDBCPreparedStatement)l_stmt).setUTF8String(11, p_href);
			l_stmt.setInt(12, p_virtualServer);
			l_stmt.setInt(13, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(14, p_href);
			
			l_rset = l_stmt.executeQuery();
			// On success the statement and result set are not closed here; they are handed to
			// getJDBCResultSet.
			return p_dbcon.getJDBCResultSet(l_stmt, l_rset);
		}
		catch (java.sql.SQLException l_sqe) 
		{
			try
			{
				// Close failures are swallowed so that the original SQL error is the one reported.
				if (l_rset!=null) l_rset.close();
				if (l_stmt!=null) l_stmt.close();
			}
			catch (java.sql.SQLException l_sqe2)
			{
			}
			
			throw new InternalException("DirectoryEntrySql:352", l_sqe);
		}
	}
	
	/*********************************************************************
	 * This propogates the changes made to an instance of DirectoryEntry to the XYF_FILES
	 * and the XYF_URLS table entry for the specified dir ent.  This function also takes in an entire
	 * set of file type-specific properties.
	 * 
	 * @param p_direntName The full path of the DirectoryEntry object thats changes are being posted
	 * @param p_ID Files.fileID of the DirectoryEntry being posted.
	 * @param p_ownerDeleteable Indicates whether the dirEnt is deleteable or not
	 *								to its owner.
	 * @param p_ownerChildInheritDeleteable indicates whether the child of this dirEnt
	 * will be deleteable or not.
	 * @param p_latestVersion The current latest version of the DirEnt
	 * @param p_quotaLocked Indicates whether the quota is locked or not.
	 */
	public void postChanges(JDBCConnection p_dbcon, String p_direntName, int p_parentID,
			String p_contentType, String p_contentLanguage, long p_quota, String p_type,
			long p_fileSize, boolean p_revisionable, boolean p_ownerDeleteable,
			boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable,
			boolean p_ownerChildInheritWriteable, String p_childInheritOnCreate, Timestamp p_lastUpdateDate,
			int p_lastUpdatedBy, boolean p_logging, boolean p_hasLocks,
			boolean p_hasDeadProperties, int p_latestVersion, String p_preMoveName,
			boolean p_quotaLocked, String p_trashCanPath, int p_ownerPrincipalID, String p_fileName,
			int p_ID, Timestamp p_creationDate, int p_createdBy, int p_highestVersion,
			boolean p_hasSubscriptions, int p_flags, int p_pathID) throws InternalException
	{

		PreparedStatement l_stmt=null;
		try
		{
			String l_strRevisionSql=new String("");

			
			// The VERSIONING_FLAGS marker exists only when revisionable. The binding of p_flags
			// below is guarded by the same test, and the two must stay in step or every later
			// marker shifts by one.
			if (p_revisionable) {
				l_strRevisionSql=", VERSIONING_FLAGS = ? ";
			}
			try
			{
				l_stmt=p_dbcon.prepareStatement(
					//We use an atomic block here so that we don't have to commit on the prepared statements
					"BEGIN ATOMIC "+
			
					"UPDATE XYF_FILES " +
					  "SET MIME_TYPE = ?, " +
					  " CONTENT_LANGUAGE = ?, "+
					  " QUOTA = NULLIF(?,-1), "+
					  " FILE_SIZE = (CASE WHEN CAST(? AS VARCHAR(10000)) = 'D' THEN FILE_SIZE ELSE ? END), "+
					  " REVISIONABLE_FLAG = ?, "+
					" OWNER_DELETE_FLAG = ?, OWNER_WRITE_FLAG = ?, "+
					  "OWNER_INHERIT_DELETE_FLAG = ?, OWNER_INHERIT_WRITE_FLAG = ?, "+
					  "CHILD_INHERIT_ON_CREATE = ?, LAST_UPDATE_DATE = ?, "+
					  "LAST_UPDATED_BY = ?, LOGGING_FLAG = ?, HAS_LOCKS = ?, "+
					  "HAS_DEAD_PROPERTIES = ?, LATEST_VERSION = ?, "+
					  "PRE_MOVE_NAME = ?, QUOTA_LOCKED = ?, "+
					  "TRASHCAN_PATH = ?, OWNER_PRINCIPAL_ID = ?, CREATION_DATE = ?, "+
					  "CREATED_BY = ?, HIGHEST_VERSION = ?, HAS_SUBSCRIPTIONS = ? "+
					  l_strRevisionSql+
					"WHERE FILE_ID = ?; " +
					  "UPDATE XYF_URLS " +
					  "SET FULL_PATH = ?, " +
					  "PARENT_ID = ?, " +
					"FILE_NAME = ?, "+
					"PATH_ID = ? "+
					"WHERE FILE_ID = ?; "+
					
					"END"
					);

				int ii=1; // WARNING: if the SQL changes, this will need to be fixed

				//XYF_FILES attributes to be posted
				l_stmt.setString(ii++, p_contentType);
				l_stmt.setString(ii++, p_contentLanguage);
				l_stmt.setLong(ii++, p_quota);
				l_stmt.setString(ii++, p_type);
				l_stmt.setLong(ii++, p_fileSize);
				if(p_revisionable)
					l_stmt.setString(ii++,"Y");
				else
					l_stmt.setString(ii++,"N");

				if(p_ownerDeleteable)
					l_stmt.setString(ii++,"Y");
				else
					l_stmt.setString(ii++,"N");
				if(p_ownerWriteable)
					l_stmt.setString(ii++,"Y");
				else
					l_stmt.setString(ii++,"N");
				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(ii++,"Y");
				else
					l_stmt.setString(ii++,"N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(ii++,"Y");
				else
					l_stmt.setString(ii++,"N");
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++,p_childInheritOnCreate);
				l_stmt.setTimestamp(ii++,p_lastUpdateDate);
				l_stmt.setInt(ii++,p_lastUpdatedBy);
				if(p_logging)
					l_stmt.setString(ii++,"Y");
				else
					l_stmt.setString(ii++,"N");
				if(p_hasLocks)
					l_stmt.setString(ii++,"Y");
				else
					l_stmt.setString(ii++,"N");
				if(p_hasDeadProperties)
					l_stmt.setString(ii++,"Y");
				else
					l_stmt.setString(ii++,"N");
				l_stmt.setInt(ii++,p_latestVersion);
				// A null pre-move name is stored as an empty string on update, while the insert
				// passes it through unchanged.
				if(p_preMoveName==null)
					p_preMoveName="";
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++,p_preMoveName);
				if(p_quotaLocked)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");

				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++,p_trashCanPath);

				l_stmt.setInt(ii++,p_ownerPrincipalID);
				l_stmt.setTimestamp(ii++,p_creationDate);
				l_stmt.setInt(ii++,p_createdBy);
				l_stmt.setInt(ii++, p_highestVersion);
				if(p_hasSubscriptions)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");

				if (p_revisionable) {
					l_stmt.setInt(ii++, p_flags);
				}
				// Without the versioning fragment the XYF_FILES update binds 25 SET values plus
				// FILE_ID, 26 markers, and XYF_URLS adds 5 more, 31 in all. When revisionable it
				// is 27 and 32. Bindings must follow the column order of the SQL text exactly.
				l_stmt.setInt(ii++, p_ID);


				//xyf_urls attributes to be posted
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++,p_direntName);
				l_stmt.setInt(ii++,p_parentID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++,p_fileName);
				l_stmt.setInt(ii++, p_pathID);
				l_stmt.setInt(ii++, p_ID);

				l_stmt.executeUpdate();
			}
			finally{
				
				if(l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch(java.sql.SQLException l_sqe)
		{
			throw new InternalException("db2.DirectoryEntrySql:585- SQL error posting changes to resource "
					+p_direntName+" with ID = "+p_ID, l_sqe);
		}

	}
	
	/****************************************************************
	 * Resets the owner flags and replaces the ACL of p_fileID with the
	 * child-inherit permissions of p_fromFileID.
	 * 
	 */
	public void resetAccessControlEntry(JDBCConnection p_dbcon, boolean p_fromOwnerDeleteable,
		boolean p_fromOwnerWriteable, boolean p_fromOwnerChildInheritDeleteable,
		boolean p_fromOwnerChildInheritWriteable, int p_fileID, int p_fromFileID) throws InternalException
	{
		PreparedStatement l_stmt=null;
		
		try
		{
			try
			{
				l_stmt=p_dbcon.prepareStatement(
						//use atomic block so that we can have atomic resolution to the delete acl/insert child acl
						
						"BEGIN ATOMIC "+
						
						//reset ACE info in XYF_FILES.
						"UPDATE XYF_FILES " +
						  "SET OWNER_DELETE_FLAG = ?, "+
						  "OWNER_WRITE_FLAG = ?, "+
						  "OWNER_INHERIT_DELETE_FLAG = ?, "+
						  "OWNER_INHERIT_WRITE_FLAG = ? "+
						  "WHERE FILE_ID = ?; " + 
						"DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; "+
						//copy the permissions from the source entry.
						"INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, " +
						  "READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
						  "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
						  "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) " +
						"SELECT ?+0, PRINCIPAL_ID, " +
						  "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
						  "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, " +
						  "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
						  "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
						  "FROM XYF_ENTRY_ACLS " +
						  "WHERE FILE_ID = ?; END ");
				
				if(p_fromOwnerDeleteable)
					l_stmt.setString(1,"Y");
				else
					l_stmt.setString(1,"N");
				if(p_fromOwnerWriteable)
					l_stmt.setString(2,"Y");
				else
					l_stmt.setString(2,"N");
				if(p_fromOwnerChildInheritDeleteable)
					l_stmt.setString(3,"Y");
				else
					l_stmt.setString(3,"N");
				if(p_fromOwnerChildInheritWriteable)
					l_stmt.setString(4,"Y");
				else
					l_stmt.setString(4,"N");
				l_stmt.setInt(5,p_fileID);
				l_stmt.setInt(6,p_fileID);
				l_stmt.setInt(7,p_fileID);
				l_stmt.setInt(8,p_fromFileID);
				
				l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_se)
		{
			throw new InternalException("DirectoryEntrySql:60", l_se);
		}
	}
	
	/**
	 * return a value indicating the appropriate value for the
	 * SELECT FOR UPDATE SQL.  This version always returns 0.
	 * 
	 */
	public int isLockRequestedAndSupported(int p_locked)
	{
		// Returns 0 whatever p_locked is.
		return 0;
	}
	
	
	/**
	 * This method locks the rows associated with this directory entry by hitting each of the tables that
	 * this object's data is connected with (XYF_FILES, XYF_URLS).
	 */
	public void lockDBRow(JDBCConnection p_dbcon, int p_fileID) throws InternalException
	{

		PreparedStatement l_stmt=null;
		
		try
		{
			try
			{
				l_stmt=p_dbcon.prepareStatement(
					//use atomic block here instead of committing the prepared statements.
					"BEGIN ATOMIC " +
					
					"UPDATE XYF_FILES SET FILE_ID = FILE_ID WHERE FILE_ID = ?; " +
					"UPDATE XYF_URLS SET FILE_ID = FILE_ID WHERE FILE_ID = ?; " +
					
					"END");
				
				l_stmt.setInt(1, p_fileID);
				l_stmt.setInt(2, p_fileID);
				
				l_stmt.execute();
			}
			finally
			{
				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch(java.sql.SQLException l_sqe)
		{
			throw new InternalException ("DirectoryEntrySql:851", l_sqe);
		}

	}

	/**
	 * The header string is registered with ClassVersionCache when the class loads.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/sql/db2/DirectoryEntrySql.java,v 42.13 2004/11/19 05:54:09 devuser Exp $");

}
