package com.bridelin.common.dbConnect;

/**
 * Helpers for building SQL.
 */
public class JDBCUtil {

	/** escapes '\', '%' and '_' with '\' for a LIKE ... ESCAPE '\' */
	public static String escapeStandardLikeString(String p_value) {
		StringBuffer l_buf = new StringBuffer(p_value.length() + 8);
		for (int i = 0; i < p_value.length(); i++) {
			char l_c = p_value.charAt(i);
			if (l_c == '\\' || l_c == '%' || l_c == '_') l_buf.append('\\');
			l_buf.append(l_c);
		}
		return l_buf.toString();
	}

	/** DASL search strings are escaped as standard LIKE strings */
	public static String escapeDavLikeString(String p_value) {
		return escapeStandardLikeString(p_value);
	}

	private JDBCUtil() {}
}
