/*
 * Declares one test per Match type; MatchCondition.matchedBy calls the one for its type with the
 * operand it parsed, and an implementation decides how the request's side of the comparison is
 * obtained.
 */
package com.zaldarex.proxy.http.condition;

import com.talnoro.a3.http.pathtemplate.PathTemplate;

/**
 *
 * Accepts matching criteria and returns whether request matches those criteria.
 *
 */
public interface RequestMatcher
{
	boolean matchesSourceHost( String host );
	boolean matchesHTTPMethod( String method );
	boolean matchesDestinationHost( String host );
	boolean matchesDestinationPort( Integer port );
	boolean matchesDestinationPath( String path );
	boolean matchesDestinationPathPrefix( String path, boolean requireSubpath );
	boolean matchesDestinationPathTemplate( PathTemplate pathTemplate );
	boolean matchesHTTPHeader( String key, String value );
}
