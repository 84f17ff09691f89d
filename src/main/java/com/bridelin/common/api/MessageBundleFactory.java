/*
 * Wraps java.util.ResourceBundle loading in MessageBundle objects, for a given locale or for the
 * JVM's default locale, through ResourceBundle.getBundle on each call.
 */
package com.bridelin.common.api;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads the message bundles, such as com.bridelin.storageServer.messages.Common.
 */
public class MessageBundleFactory {

	public static MessageBundle getDefaultMessageBundle(String p_name) {
		return getMessageBundle(p_name, Locale.getDefault());
	}

	public static MessageBundle getMessageBundle(String p_name, Locale p_locale) {
		return new MessageBundle(ResourceBundle.getBundle(p_name, p_locale));
	}

	private MessageBundleFactory() {}
}
