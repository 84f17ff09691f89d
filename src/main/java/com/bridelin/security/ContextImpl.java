package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.sql.ContextImplSql;
import com.bridelin.storageServer.admin.sql.BandwidthAdministratorSql;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;

import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The context of one servlet request: its user, its virtual server and the database
 * connection that its work runs on until commitContext or rollbackContext.
 */
public class ContextImpl implements BridelinServletContext {
	private HttpServletRequest m_req;
	private HttpServletResponse m_res;
	private UserBase m_user;
	private VirtualServer m_virtualServer;
	private JDBCConnection m_dbcon;
	private String m_inPrefix;

	public ContextImpl(HttpServletRequest p_req, HttpServletResponse p_res, UserBase p_user, VirtualServer p_virtualServer,
		JDBCConnection p_dbcon, String p_inPrefix)
	{
		m_req = p_req;
		m_res = p_res;
		m_user = p_user;
		m_virtualServer = p_virtualServer;
		m_dbcon = p_dbcon;
		m_inPrefix = p_inPrefix;
	}

	public HttpServletRequest getHttpServletRequest() {
		return m_req;
	}

	public HttpServletResponse getHttpServletResponse() {
		return m_res;
	}

	public UserBase getContextUser() {
		return m_user;
	}

	public VirtualServer getVirtualServer() {
		return m_virtualServer;
	}

	public JDBCConnection getDBConnection() {
		return m_dbcon;
	}

	/** the path that the servlet's request URIs start with */
	public String getWebdavServletInPrefix() {
		return m_inPrefix;
	}

	public void commitContext() throws InternalException {
		if (m_dbcon == null) return;
		try {
			m_dbcon.commit();
		}
		catch (SQLException l_se) {
			throw new InternalException("ContextImpl:70", l_se);
		}
		finally {
			rollbackContext();
		}
	}

	public void rollbackContext() throws InternalException {
		if (m_dbcon == null) return;
		JDBCConnection l_dbcon = m_dbcon;
		m_dbcon = null;
		l_dbcon.release();
	}

	/** READ flag, owner, or no ACL at all ('NNNNNNNN00#'), as DirectoryEntrySql.getReadableOnlyWhere */
	public boolean isEntryReadable(FileSystemEntry p_entry) {
		DirectoryEntry l_entry = (DirectoryEntry)p_entry;
		return hasPermission(l_entry, 0, true) || l_entry.getPermissions().startsWith("NNNNNNNN00#");
	}

	public boolean isEntryWriteable(DirectoryEntry p_entry) {
		return hasPermission(p_entry, 1, p_entry.isOwnerWriteable());
	}

	public boolean isEntryDeleteable(DirectoryEntry p_entry) {
		return hasPermission(p_entry, 2, p_entry.isOwnerDeleteable());
	}

	/** the flag at p_flag of XYF_PERMISSIONS is Y, or the user owns the entry and p_ownerFlag is set */
	private boolean hasPermission(DirectoryEntry p_entry, int p_flag, boolean p_ownerFlag) {
		return p_entry.getPermissions().charAt(p_flag) == 'Y'
			|| (p_ownerFlag && p_entry.getOwnerPrincipalID() == m_user.getInternalPrincipalID());
	}

	/**
	 * whether p_bytes more bytes stay within the bandwidth quota that applies to p_dir;
	 * the use of a period that has ended counts as none
	 */
	public boolean isBandwidthAvailable(String p_tlDir, String p_slDir, String p_dir, long p_bytes) throws InternalException {
		int l_vs = m_virtualServer.getID();
		BandwidthAdministratorSql l_adminSql = (BandwidthAdministratorSql)m_dbcon.sqlClassLookup("com.bridelin.storageServer.admin.api.BandwidthAdministrator");
		JDBCResultSet l_rset = l_adminSql.getApplicableBandwidthQuota(m_dbcon, p_tlDir, p_slDir, p_dir, l_vs);
		long l_quota;
		try {
			if (!l_rset.next()) return true;
			l_quota = l_rset.getLong(1);
			if (l_rset.wasNull()) return true;
		}
		finally {
			l_rset.close();
		}
		ContextImplSql l_sql = (ContextImplSql)m_dbcon.sqlClassLookup("com.bridelin.security.ContextImpl");
		l_rset = l_sql.isBandwidthAvailable(m_dbcon, p_tlDir, p_slDir, p_dir, l_vs);
		try {
			if (!l_rset.next()) return true;
			Timestamp l_periodStart = l_rset.getTimestamp(1);
			long l_periodEnd = l_periodStart.getTime() + Parameters.getBandwidthPeriodHours() * 3600000L;
			long l_used = System.currentTimeMillis() < l_periodEnd ? l_rset.getLong(2) : 0;
			return l_used + p_bytes <= l_quota;
		}
		finally {
			l_rset.close();
		}
	}
}
