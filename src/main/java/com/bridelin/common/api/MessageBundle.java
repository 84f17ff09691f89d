package com.bridelin.common.api;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of one properties file in one language.
 */
public class MessageBundle {
	private ResourceBundle m_bundle;

	public MessageBundle(ResourceBundle p_bundle) {
		m_bundle = p_bundle;
	}

	public String getString(String p_key) {
		return m_bundle.getString(p_key);
	}

	/** the message p_key with {0} replaced by p_arg */
	public String getFormattedString(String p_key, Object p_arg) {
		return MessageFormat.format(getString(p_key), new Object[] { p_arg });
	}
}
