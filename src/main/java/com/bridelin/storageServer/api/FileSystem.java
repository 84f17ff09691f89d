package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.fileSystem.sql.DirectoryEntrySql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Finds the files and collections of a virtual server by their full paths.
 */
public class FileSystem {

	/** the entry p_name; throws when there is none */
	public static FileSystemEntry getEntry(VirtualServer p_virtualServer, String p_name, boolean p_lockDBRow, Context p_context)
		throws BridelinException
	{
		FileSystemEntry l_entry = findEntry(p_virtualServer, p_name, p_lockDBRow, p_context);
		if (l_entry == null) throw new StorageServerException("FileSystem:30 - no entry " + p_name, p_context);
		return l_entry;
	}

	/** the entry p_name, its rows locked when p_lockDBRow; null when there is none */
	public static FileSystemEntry findEntry(VirtualServer p_virtualServer, String p_name, boolean p_lockDBRow, Context p_context)
		throws BridelinException
	{
		// "/" and "" both mean the root. It is not queried; it is built from the permissions of
		// entry ID 0.
		if (p_name.equals("/") || p_name.equals("")) {
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection();
			DirectoryEntrySql l_sql = (DirectoryEntrySql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.DirectoryEntry");
			return new RootDirectory(p_context, p_virtualServer,
				l_sql.getPermissions(l_dbcon, 0, p_context.getContextUser().getInternalPrincipalID()));
		}
		Vector l_entries = query(p_context, p_virtualServer, 0, p_name, false, null);
		// Depth 0 yields at most the entry itself; only the first element is used.
		if (l_entries.isEmpty()) return null;
		DirectoryEntry l_entry = (DirectoryEntry)l_entries.firstElement();
		if (p_lockDBRow) l_entry.lockDBRow();
		return l_entry;
	}

	/**
	 * the entries at p_depth below p_fullPath (0 the entry itself, 1 also those right below it, 2 all below it),
	 * when p_readableOnly only those that the context's user may read
	 */
	public static Vector query(Context p_context, VirtualServer p_virtualServer, int p_depth, String p_fullPath,
		boolean p_readableOnly, String p_orderBy) throws InternalException
	{
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection();
		DirectoryEntrySql l_sql = (DirectoryEntrySql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.DirectoryEntry");
		int l_principal = p_context.getContextUser().getInternalPrincipalID();
		boolean l_root = p_fullPath.equals("/") || p_fullPath.equals("");
		// The placeholders in these clauses must be bound below in exactly the order they appear
		// in the generated SQL.
		String l_where = l_sql.getDepthAndFullPathWhere(p_depth, p_fullPath) + (p_readableOnly ? l_sql.getReadableOnlyWhere() : "");
		Vector l_return = new Vector();
		PreparedStatement l_stmt = null;
		try {
			l_stmt = l_dbcon.prepareStatement(l_sql.createDirEntQuerySql(0, null, "", l_where, p_orderBy, false, -1, l_dbcon));
			// Binding order: principal, virtual server, path (omitted only for depth 2 at the
			// root), path and virtual server again for depth 1, the LIKE pattern for depth 2, then
			// three principal IDs when p_readableOnly.
			int i = 1;
			l_stmt.setInt(i++, l_principal);
			l_stmt.setInt(i++, p_virtualServer.getID());
			// Depth 2 at the root binds no path, so the whole virtual server is matched.
			if (p_depth != 2 || !l_root) ((JDBCPreparedStatement)l_stmt).setUTF8String(i++, p_fullPath);
			if (p_depth == 1 && !l_root) {
				((JDBCPreparedStatement)l_stmt).setUTF8String(i++, p_fullPath);
				l_stmt.setInt(i++, p_virtualServer.getID());
			}
			// Here the path is bound as a LIKE pattern through escapeStandardLikeString with
			// setString, not through setUTF8String.
			if (p_depth == 2 && !l_root) l_stmt.setString(i++, JDBCUtil.escapeStandardLikeString(p_fullPath));
			for (int j = 0; p_readableOnly && j < 3; j++) l_stmt.setInt(i++, l_principal);
			JDBCResultSet l_rset = l_dbcon.getJDBCResultSet(l_stmt, l_stmt.executeQuery());
			try {
				while (l_rset.next()) l_return.addElement(DirectoryEntry.create(p_context, p_virtualServer, l_rset));
			}
			finally {
				l_rset.close();
			}
		}
		catch (SQLException l_se) {
			try { if (l_stmt != null) l_stmt.close(); } catch (SQLException l_se2) {} // the result set closes it otherwise
			throw new InternalException("FileSystem:80", l_se);
		}
		return l_return;
	}

	/** the readable entries down to p_depth below p_fullPath (1 right below it, 2 all below it), by path, without p_fullPath itself */
	public static Vector getReadableEntriesBelow(Context p_context, VirtualServer p_virtualServer, int p_depth, String p_fullPath)
		throws InternalException
	{
		Vector l_entries = query(p_context, p_virtualServer, p_depth, p_fullPath, true, "XU.FULL_PATH");
		// Walks backwards so that removing an element does not shift the ones still to be visited.
		// query returns p_fullPath itself too, and it is dropped here.
		for (int i = l_entries.size() - 1; i >= 0; i--) {
			if (((DirectoryEntry)l_entries.elementAt(i)).getName().equals(p_fullPath)) l_entries.removeElementAt(i);
		}
		return l_entries;
	}

	/** the row of p_fullPath with its latest version, blob and bandwidth use (DirectoryEntrySql.getDirectoryEntryWithRevisionFromFullPath) */
	public static JDBCResultSet getLatestRevision(Context p_context, VirtualServer p_virtualServer, String p_fullPath) throws InternalException {
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getDBConnection();
		DirectoryEntrySql l_sql = (DirectoryEntrySql)l_dbcon.sqlClassLookup("com.bridelin.fileSystem.DirectoryEntry");
		String[] l_dirs = getBandwidthDirectories(p_fullPath);
		return l_sql.getDirectoryEntryWithRevisionFromFullPath(l_dbcon, p_virtualServer.getID(), p_fullPath, l_dirs[0], l_dirs[1], -1,
			p_context.getContextUser().getInternalPrincipalID());
	}

	/** the top-level and second-level directories of p_fullPath, whose bandwidth rows apply to it: /a and /a/b for /a/b/c */
	public static String[] getBandwidthDirectories(String p_fullPath) {
		String[] l_names = FileSystemUtil.parseName(p_fullPath);
		// Example: "/a/b/c" gives "/a" and "/a/b". "/a" gives "/a" twice, and "/" gives "/" twice,
		// because with fewer than two levels the second equals the first.
		String l_tlDir = l_names.length > 0 ? "/" + l_names[0] : "/";
		return new String[] { l_tlDir, l_names.length > 1 ? l_tlDir + "/" + l_names[1] : l_tlDir };
	}

	private FileSystem() {}
}
