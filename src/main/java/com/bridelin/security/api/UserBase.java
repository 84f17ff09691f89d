package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.security.api.sql.UserBaseSql;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A user (IDG_USERS), or the anonymous user.
 */
public class UserBase {
	/** the internal principal of everyone, the anonymous user too */
	public static final int EVERYONE = 1;

	private int m_internalPrincipalID;
	private int m_dateTimeFormatMask;
	private TimeZone m_timeZone;
	private Locale m_locale;

	private UserBase(int p_internalPrincipalID, int p_dateTimeFormatMask, TimeZone p_timeZone, Locale p_locale) {
		m_internalPrincipalID = p_internalPrincipalID;
		m_dateTimeFormatMask = p_dateTimeFormatMask;
		m_timeZone = p_timeZone;
		m_locale = p_locale;
	}

	public static UserBase getAnonymousUser() {
		return getPrivateGroupUser(EVERYONE);
	}

	/** the anonymous user acting as the principal p_internalPrincipalID of a private group */
	public static UserBase getPrivateGroupUser(int p_internalPrincipalID) {
		return new UserBase(p_internalPrincipalID, 22, TimeZone.getDefault(), Locale.getDefault());
	}

	/** user p_principalID, or null when there is none */
	public static UserBase find(JDBCConnection p_dbcon, String p_principalID) throws InternalException {
		UserBaseSql l_sql = (UserBaseSql)p_dbcon.sqlClassLookup("com.bridelin.security.api.UserBase");
		JDBCResultSet l_rset = l_sql.getUser(p_dbcon, p_principalID);
		try {
			if (!l_rset.next()) return null;
			String l_language = l_rset.getString(3);
			return new UserBase(l_rset.getInt(4), l_rset.getInt(1), TimeZone.getTimeZone(l_rset.getString(2)),
				l_language == null ? Locale.getDefault() : new Locale(l_language));
		}
		finally {
			l_rset.close();
		}
	}

	/** the ID that ACLs and owners name */
	public int getInternalPrincipalID() {
		return m_internalPrincipalID;
	}

	public Locale getLocale() {
		return m_locale;
	}

	/** DATE_TIME_FORMAT_MASK is dateStyle * 10 + timeStyle of java.text.DateFormat */
	public DateFormat getDateFormat() {
		DateFormat l_format = DateFormat.getDateTimeInstance(m_dateTimeFormatMask / 10, m_dateTimeFormatMask % 10, m_locale);
		l_format.setTimeZone(m_timeZone);
		return l_format;
	}
}
