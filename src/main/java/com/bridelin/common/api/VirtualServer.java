package com.bridelin.common.api;

/**
 * A virtual server (XY_VIRTUAL_SERVERS): its own tree of files, reached under its network addresses.
 */
public class VirtualServer {
	private int m_id;
	private String m_name;

	public VirtualServer(int p_id, String p_name) {
		m_id = p_id;
		m_name = p_name;
	}

	public int getID() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	/** the ID */
	public int hashCode() {
		return m_id;
	}

	public boolean equals(Object p_other) {
		return p_other instanceof VirtualServer && ((VirtualServer)p_other).m_id == m_id;
	}
}
