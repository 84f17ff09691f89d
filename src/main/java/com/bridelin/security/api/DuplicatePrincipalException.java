package com.bridelin.security.api;

/**
 * A principal that exists already was to be created or added.
 */
public class DuplicatePrincipalException extends WFSSecurityException {
	public DuplicatePrincipalException(String p_principalID, String p_message) {
		super(p_message + " (" + p_principalID + ")");
	}
}
