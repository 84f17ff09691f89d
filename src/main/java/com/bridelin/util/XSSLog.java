/*
 * Maps the server's numeric levels onto java.util.logging levels and writes everything through one
 * shared logger.
 */
package com.bridelin.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's log, over java.util.logging (logger "com.bridelin").
 * Levels: 31 and above are errors, 30 information, below 30 trace.
 */
public class XSSLog {
	private static final Logger m_logger = Logger.getLogger("com.bridelin");

	/**
	 * Both flags are computed once when the class loads, so a later change to the logger's level
	 * does not update them.
	 */
	public static boolean m_bWebDavTrace = isEnabled(29);
	public static boolean m_bInfo = isEnabled(30);

	public static boolean isEnabled(int p_level) {
		return m_logger.isLoggable(toLevel(p_level));
	}

	public static void log(int p_level, String p_where, String p_message) {
		m_logger.log(toLevel(p_level), p_where + " - " + p_message);
	}

	/**
	 * Joins message and detail as "message: detail" and logs them as one line prefixed by where.
	 */
	public static void log(int p_level, String p_where, String p_message, String p_detail) {
		log(p_level, p_where, p_message + ": " + p_detail);
	}

	public static void logException(int p_level, String p_where, Throwable p_e) {
		m_logger.log(toLevel(p_level), p_where, p_e);
	}

	public static void logException(int p_level, String p_where, String p_message, Throwable p_e) {
		m_logger.log(toLevel(p_level), p_where + " - " + p_message, p_e);
	}

	private static Level toLevel(int p_level) {
		// Level 0 also counts as SEVERE. For example, 29 maps to FINE, 30 to INFO, and 31 or 40 to
		// SEVERE.
		if (p_level >= 31 || p_level == 0) return Level.SEVERE;
		return p_level == 30 ? Level.INFO : Level.FINE;
	}

	private XSSLog() {}
}
