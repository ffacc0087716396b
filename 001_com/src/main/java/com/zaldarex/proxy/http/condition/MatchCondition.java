/*
 * A leaf Condition that holds one Match type and its operand, parsed once in the constructor.
 * matchedBy sends that operand to the RequestMatcher method for its type. A leaf always counts as
 * one clause, and counts as a header clause only for HTTP_HEADER.
 */
package com.zaldarex.proxy.http.condition;

import java.io.Serializable;

public final class MatchCondition extends Condition implements Serializable {

	private static final long serialVersionUID = -743551226167329050L;

	/**
	 * For example, "!/api" is stored as value "/api" with requireSubpath set to true.
	 */
	public final static String REQUIRE_SUBPATH = "!";

	private final Match type;

	private String value;

	/**
	 * Set only for DESTINATION_PORT and null for every other type.
	 */
	private Integer integerValue;

	/**
	 * Set only for HTTP_HEADER.
	 */
	private String key;

	private boolean requireSubpath;

	MatchCondition(Match type, String value) {
		this.type = type;
		switch (type) {
		case DESTINATION_PATH_PREFIX:
			// A null prefix is stored as null, and requireSubpath stays false.
			if (value != null && value.startsWith(REQUIRE_SUBPATH)) {
				this.value = value.substring(REQUIRE_SUBPATH.length());
				this.requireSubpath = true;
			} else {
				this.value = value;
			}
			break;

		case DESTINATION_PORT:
			// For example, "8080" becomes 8080, while non-numeric text throws
			// NumberFormatException.
			integerValue = Integer.parseInt(value);
			this.value = value;
			break;

		case HTTP_HEADER:
			// The limit of 2 splits only at the first '=', so "X-A=b=c" gives key "X-A" and value
			// "b=c". Text with no '=' gives a one-element array and is rejected below.
			String[] pair = value.split("=", 2);
			if (pair.length != 2) {
				throw new IllegalArgumentException("Failed to extract key and value from text: " + value);
			}
			this.key = pair[0];
			this.value = pair[1];
			break;

		default:
			this.value = value;
			break;
		}
	}

	@Override
	public boolean matchedBy(RequestMatcher matcher) {
		switch (type) {
		case SOURCE_HOST:
			return matcher.matchesSourceHost(value);

		case HTTP_METHOD:
			return matcher.matchesHTTPMethod(value);

		case DESTINATION_HOST:
			return matcher.matchesDestinationHost(value);

		case DESTINATION_PORT:
			return matcher.matchesDestinationPort(integerValue);

		case DESTINATION_PATH:
			return matcher.matchesDestinationPath(value);

		case DESTINATION_PATH_PREFIX:
			return matcher.matchesDestinationPathPrefix(value, requireSubpath);

		case HTTP_HEADER:
			return matcher.matchesHTTPHeader(key, value);

		default:
			return false;
		}
	}

	@Override
	public boolean overlaps(Condition c2) {
		if (c2 instanceof MatchCondition) {
			MatchCondition mc2 = (MatchCondition) c2;
			// Leaves on different attributes count as overlapping, since one request can satisfy
			// both.
			if (type != mc2.type) {
				return true;
			}
			// Leaves on the same attribute overlap only when they are equal in every compared
			// field.
			return this.equals(c2);
		} else {
			// For a non-leaf condition, the check is delegated to that condition with this leaf as
			// the argument.
			return c2.overlaps(this);
		}
	}

	/**
	 * Covers every field equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + (requireSubpath ? 1 : 0);
		return result;
	}

	/**
	 * Header key and requireSubpath are compared too, so conditions on different headers, or a
	 * prefix with and without the sub-path marker, differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MatchCondition other = (MatchCondition) obj;
		if (type != other.type)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return requireSubpath == other.requireSubpath;
	}

	@Override
	public String toString() {
		// The header key and the sub-path flag are left out of this text.
		return type + " matches " + value;
	}

	@Override
	public int getNumberOfClauses() {
		return 1;
	}

	@Override
	public int getNumberOfHeaderClauses() {
		return (type == Match.HTTP_HEADER) ? 1 : 0;
	}
}
