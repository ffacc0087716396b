package com.zaldarex.vie.comms.auth;

/**
 * One link of an AuthServiceRefs: the relation name and the URL of a service.
 */
public class AuthServiceRef {
	/**
	 * Public mutable fields; the constructor stores both values as given.
	 */
	public String rel;
	public String href;

	public AuthServiceRef(String rel, String href) {
		this.rel = rel;
		this.href = href;
	}
}
