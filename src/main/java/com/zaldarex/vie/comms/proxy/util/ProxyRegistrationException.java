/*
 * Checked exception for registration failures, with Exception's message-only, message-and-cause
 * and cause-only constructors.
 */
package com.zaldarex.vie.comms.proxy.util;

public class ProxyRegistrationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProxyRegistrationException(String message) {
		super(message);
	}
	
	public ProxyRegistrationException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	public ProxyRegistrationException(Throwable throwable) {
		super(throwable);
	}
}
