/*
 * Wraps a UserBase so the server can load its Common message bundle in that user's locale. A
 * missing bundle is turned into an InternalException.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.security.api.UserBase;

import java.util.MissingResourceException;

/**
 * The server's own view of a user.
 */
public class InternalUser {
	private UserBase m_user;

	public InternalUser(UserBase p_user) {
		m_user = p_user;
	}

	/** the server's messages in the user's language */
	public MessageBundle getServerMessageBundle() throws InternalException {
		try {
			// The bundle is looked up again on each call, using the locale that the UserBase
			// holds.
			return MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", m_user.getLocale());
		}
		catch (MissingResourceException l_mre) {
			throw new InternalException("InternalUser:25", l_mre);
		}
	}
}
