/*
 * Converts between percent-escaped and plain path strings, and gives the current time as a
 * BridelinTimestamp.
 */
package com.bridelin.util.api;

import com.bridelin.common.BridelinTimestamp;

import java.io.UnsupportedEncodingException;

/**
 * Escaping of paths in URLs, and the current time.
 */
public class ServletUtil {

	/** turns each %xx into the character of that byte (ISO-8859-1) */
	public static String httpSafe2String(String p_string) {
		StringBuffer l_buf = new StringBuffer(p_string.length());
		for (int i = 0; i < p_string.length(); i++) {
			char l_c = p_string.charAt(i);
			// A % must be followed by two hex digits to count as an escape. For example, "%2Fx"
			// gives "/x", while "%2" or "%zz" is copied unchanged.
			if (l_c == '%' && i + 2 < p_string.length() && isHex(p_string.charAt(i + 1)) && isHex(p_string.charAt(i + 2))) {
				// Each escape yields one char from 0 to 255, so a multibyte UTF-8 sequence comes
				// out as several chars.
				l_buf.append((char)Integer.parseInt(p_string.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				l_buf.append(l_c);
			}
		}
		return l_buf.toString();
	}

	/** escapes the UTF-8 bytes of p_string as %xx, except letters, digits, '/' and -_.!~*'() */
	public static String string2HttpSafe(String p_string) {
		byte[] l_bytes;
		try {
			l_bytes = p_string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException l_uee) {
			throw new IllegalStateException(l_uee.getMessage());
		}
		StringBuffer l_buf = new StringBuffer(l_bytes.length);
		for (int i = 0; i < l_bytes.length; i++) {
			// Masking turns the signed byte into 0 to 255, so é, which is UTF-8 C3 A9, becomes
			// %C3%A9.
			int l_b = l_bytes[i] & 0xff;
			if ((l_b >= 'a' && l_b <= 'z') || (l_b >= 'A' && l_b <= 'Z') || (l_b >= '0' && l_b <= '9')
				|| "/-_.!~*'()".indexOf(l_b) >= 0) {
				l_buf.append((char)l_b);
			} else {
				// Writes the high nibble then the low nibble, in uppercase hex.
				l_buf.append('%').append(HEX.charAt(l_b >> 4)).append(HEX.charAt(l_b & 0xf));
			}
		}
		return l_buf.toString();
	}

	/** now */
	public static BridelinTimestamp getGMT() {
		return new BridelinTimestamp(System.currentTimeMillis());
	}

	private static boolean isHex(char p_c) {
		return Character.digit(p_c, 16) >= 0;
	}

	private static final String HEX = "0123456789ABCDEF";

	private ServletUtil() {}
}
