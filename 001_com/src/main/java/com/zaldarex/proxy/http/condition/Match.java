/*
 * Names the request attributes that a single leaf condition can test. value builds that leaf, and
 * transform recursively turns a Proxy.Condition tree into a Condition. In that tree, AND, OR and
 * NOT nodes are combined from their transformed children, and each leaf type maps to one constant
 * here.
 */
package com.zaldarex.proxy.http.condition;

import com.zaldarex.vie.comms.proxy.Proxy;

public enum Match {
	SOURCE_HOST, HTTP_METHOD, DESTINATION_HOST, DESTINATION_PORT, DESTINATION_PATH, DESTINATION_PATH_PREFIX, HTTP_HEADER;

	/**
	 * Parses value by kind: a port must be an integer string and a header must read "key=value", or
	 * the constructor throws.
	 */
	public Condition value(String value) {
		return new MatchCondition(this, value);
	}

	public static Condition transform(Proxy.Condition condition) {
		String stringCondition = condition.getStringCondition();
		switch (condition.getType()) {
		case AND:
			return transform(condition.getFirstCondition()).and(transform(condition.getSecondCondition()));
		case OR:
			return transform(condition.getFirstCondition()).or(transform(condition.getSecondCondition()));
		case NOT:
			return Condition.not(transform(condition.getFirstCondition()));
		case SOURCE_HOST:
			return SOURCE_HOST.value(stringCondition);
		case HOST:
			return DESTINATION_HOST.value(stringCondition);
		case URL:
			return DESTINATION_PATH.value(stringCondition);
		case URL_PREFIX:
			// The "Only subpaths" property adds the REQUIRE_SUBPATH marker in front of the prefix.
			// The MatchCondition constructor removes the marker again and records it as a flag.
			if (condition.hasPropertyName() && "Only subpaths".equals(condition.getPropertyName())) {
				return DESTINATION_PATH_PREFIX.value(MatchCondition.REQUIRE_SUBPATH + stringCondition);
			} else {
				return DESTINATION_PATH_PREFIX.value(stringCondition);
			}
		case PORT:
			return DESTINATION_PORT.value(String.valueOf(condition.getIntCondition()));
		case HEADER:
			// The header name and value are joined with '='. The constructor splits at the first
			// '=' only, so a value that itself contains '=' survives.
			return HTTP_HEADER.value(condition.getHeaderName() + "=" + stringCondition);
		case METHOD:
			return HTTP_METHOD.value(stringCondition);
		// Any type not listed here yields null.
		default:
			return null;
		}
	}

}
