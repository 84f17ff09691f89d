/*
 * Holds the server settings in one static Properties that setParameters replaces wholesale. Each
 * getter reads its key through get, where an absent key reads as an empty string and values are
 * trimmed.
 */
package com.bridelin.storageServer.api;

import java.util.Properties;

/**
 * The server's settings (keys Bridelin.*), as AdminUtil.loadParameters read them.
 */
public class Parameters {
	private static Properties m_props = new Properties();

	/**
	 * Until this is called, every getter sees an empty Properties.
	 */
	public static void setParameters(Properties p_props) {
		m_props = p_props;
	}

	static String get(String p_key) {
		return m_props.getProperty(p_key, "").trim();
	}

	public static String getDatabaseConnectionClass() {
		return get("Bridelin.Database.ConnectionClass");
	}

	public static String getDatabaseURL() {
		return get("Bridelin.Database.URL");
	}

	public static String getDatabaseUser() {
		return get("Bridelin.Database.User");
	}

	public static String getDatabasePassword() {
		return get("Bridelin.Database.Password");
	}

	public static String getWebdavServletInPrefix() {
		return get("Bridelin.WebdavServlet.InPrefix");
	}

	public static String getWebdavServletOutPrefix() {
		return get("Bridelin.WebdavServlet.OutPrefix");
	}

	public static boolean isWebUIEnabled() {
		// An absent value, or any value other than "true" in any case, gives false.
		return Boolean.valueOf(get("Bridelin.WebUI.Enabled")).booleanValue();
	}

	public static String getWebUIServletPath() {
		return get("Bridelin.WebUI.ServletPath");
	}

	public static long getSessionIdleTimeoutSeconds() {
		// An absent value reads as "", and Long.parseLong then throws NumberFormatException.
		return Long.parseLong(get("Bridelin.Session.IdleTimeoutSeconds"));
	}

	/** the length of a bandwidth period */
	public static int getBandwidthPeriodHours() {
		// As with the idle timeout, an absent or non-numeric value throws NumberFormatException.
		return Integer.parseInt(get("Bridelin.Bandwidth.PeriodHours"));
	}

	private Parameters() {}
}
