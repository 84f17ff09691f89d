package com.bridelin.common.api;

/**
 * Base of the checked exceptions of the server; the message carries the
 * "ClassName:NN" tag of the place that threw it.
 */
public class BridelinException extends Exception {
	public BridelinException(String p_message) {
		super(p_message);
	}

	public BridelinException(String p_message, Throwable p_cause) {
		super(p_message, p_cause);
	}
}
