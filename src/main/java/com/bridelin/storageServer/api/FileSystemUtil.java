package com.bridelin.storageServer.api;

import java.util.StringTokenizer;

/**
 * Helpers for full paths such as /a/b.
 */
public class FileSystemUtil {

	/** the names in p_fullName: { "a", "b" } for /a/b */
	public static String[] parseName(String p_fullName) {
		StringTokenizer l_tokens = new StringTokenizer(p_fullName, "/");
		String[] l_return = new String[l_tokens.countTokens()];
		for (int i = 0; i < l_return.length; i++) {
			l_return[i] = l_tokens.nextToken();
		}
		return l_return;
	}

	/** /a for /a/b, / for /a */
	public static String getParentFullName(String p_fullName) {
		int l_slash = p_fullName.lastIndexOf('/');
		return l_slash <= 0 ? "/" : p_fullName.substring(0, l_slash);
	}

	/** b for /a/b */
	public static String getBaseName(String p_fullName) {
		return p_fullName.substring(p_fullName.lastIndexOf('/') + 1);
	}

	private FileSystemUtil() {}
}
