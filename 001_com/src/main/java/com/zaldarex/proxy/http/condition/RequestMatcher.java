/*
 * Answers, one attribute per method, whether the current request satisfies a single leaf operand.
 * MatchCondition.matchedBy picks which method to call from its type.
 */
package com.zaldarex.proxy.http.condition;

/**
 * Used to match condition with request.
 *
 */
public interface RequestMatcher {
    
	boolean matchesSourceHost(String value);

    boolean matchesHTTPMethod(String value);

    boolean matchesDestinationHost(String value);

    boolean matchesDestinationPort(Integer port);

    boolean matchesDestinationPath(String value);

	boolean matchesDestinationPathPrefix(String value, boolean requireSubpath);

	boolean matchesHTTPHeader(String key, String value);
}
