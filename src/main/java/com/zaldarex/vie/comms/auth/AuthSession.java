/*
 * Carries a session access token, its token type and the subject user. The two-argument
 * constructor fixes the token type to the session URN.
 */
package com.zaldarex.vie.comms.auth;

public class AuthSession {
	private final static String ATTR_TOKEN_TYPE = "urn:jazz:params:oauth:token-type:session";
	
	public String access_token;
	public String token_type;
	public String jazz_subject;
	
	public AuthSession() {
		
	}
	
	public AuthSession(String access_token, String user) {
		this.access_token = access_token;
		this.token_type = ATTR_TOKEN_TYPE;
		this.jazz_subject = user;
	}
	
	public String getAccess_token() {
		return access_token;
	}
	public String getToken_type() {
		return token_type;
	}
	public String getJazz_subject() {
		return jazz_subject;
	}
	/**
	 * The hash mixes only access_token and jazz_subject with prime 31, nulls counting as 0, so
	 * token_type is ignored. With both fields null the result is 31*(31*1+0)+0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((access_token == null) ? 0 : access_token.hashCode());
		result = prime * result
				+ ((jazz_subject == null) ? 0 : jazz_subject.hashCode());
		return result;
	}
}
