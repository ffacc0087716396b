/*
 * Shared string constants for the auth client: relation URIs built by appending a suffix to
 * REL_BASE_URI, attribute names for reading a discovery response, and the token, grant-type and
 * header names used for sessions.
 */
package com.zaldarex.vie.comms.auth;

public class AuthClientConstants {

	// Client related constants - common across all clients/servers
	public static final String ROOT_URI = "auth";

	public static final String DISCOVERY = "/discovery";
	public static final String REL_BASE_URI = "http://jazz.net/auth/jsa/";

	// Service relationship URIs
	public static final String REL_AUTHORIZE = REL_BASE_URI + "authorize";
	/**
	 * Each relation constant is REL_BASE_URI plus its suffix, so REL_CLIENTS is the base followed
	 * by "clients", and changing the base changes every relation at once.
	 */
	public static final String REL_CLIENTS = REL_BASE_URI + "clients";
	public static final String REL_CONFIG = REL_BASE_URI + "config";
	public static final String REL_COVERAGEMAP = REL_BASE_URI + "coveragemap";
	public static final String REL_INTROSPECTION = REL_BASE_URI
			+ "introspection";
	public static final String REL_PROXY = REL_BASE_URI + "proxy";
	public static final String REL_SESS_COORD = REL_BASE_URI
			+ "session-coordination";
	public static final String REL_SESS_SIGN_IN = REL_BASE_URI
			+ "session-signin";
	public static final String REL_TOKEN = REL_BASE_URI + "token";
	public static final String REL_TOKEN_REVOKE = REL_BASE_URI
			+ "token-revoke";
	public static final String REL_DEAUTHORIZE = REL_BASE_URI + "deauthorize";

	/**
	 * A discovery response is read as a links collection whose entries carry rel and href
	 * attributes.
	 */
	public static final String DISCOVERY_ATTR_LINKS = "links";
	public static final String DISCOVERY_LINKATTR_REL = "rel";
	public static final String DISCOVERY_LINKATTR_HREF = "href";

	// Session
	public static final String SESS_ATTR_ACCESS_TOKEN = "access_token";
	public static final String SESS_ATTR_TOKEN_TYPE_NAME = "token_type";
	/**
	 * Same value as the token type that AuthSession assigns in its two-argument constructor.
	 */
	public static final String SESS_ATTR_TOKEN_TYPE_JAZZ_SESSION = "urn:jazz:params:oauth:token-type:session";
	public static final String SESS_ATTR_GRANT_TYPE_NAME = "grant_type";
	public static final String SESS_ATTR_GRANT_TYPE_SESSION_CONTINUATION = "urn:jazz:params:oauth:grant-type:session_continuation";

	public static final String AUTHORIZATION_HEADER_NAME = "Authorization";
	public static final String JAZZ_SESSION_TYPE_NAME = "X-Jazz-Session";

}
