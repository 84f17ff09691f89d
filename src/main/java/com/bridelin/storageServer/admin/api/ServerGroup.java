package com.bridelin.storageServer.admin.api;

import java.util.Properties;

/**
 * The settings of the group of servers that this server belongs to.
 */
public class ServerGroup {
	private static ServerGroup m_current = new ServerGroup(new Properties());

	private boolean m_decodeURLs;

	ServerGroup(Properties p_props) {
		m_decodeURLs = Boolean.valueOf(p_props.getProperty("Bridelin.ServerGroup.DecodeURLs", "false").trim()).booleanValue();
	}

	public static ServerGroup getCurrentServerGroup() {
		return m_current;
	}

	static void setCurrentServerGroup(ServerGroup p_group) {
		m_current = p_group;
	}

	/** whether request URIs are decoded before their prefix is checked */
	public boolean isDecodeURLs() {
		return m_decodeURLs;
	}
}
