package com.bridelin.common.api;

import java.util.Vector;

/**
 * Collects the version headers of the loaded classes.
 */
public class ClassVersionCache {
	private static Vector m_versions = new Vector();

	public static String addClass(String p_version) {
		m_versions.addElement(p_version);
		return p_version;
	}

	private ClassVersionCache() {}
}
