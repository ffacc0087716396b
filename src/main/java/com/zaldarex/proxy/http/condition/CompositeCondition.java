package com.zaldarex.proxy.http.condition;

import java.util.Objects;

/**
 * Joins two conditions with AND or OR, or negates one with NOT (the right side is then null). A
 * null operand is a condition type this proxy does not evaluate: the composite matches no request.
 */
public final class CompositeCondition extends Condition {
	public enum Operation {
		AND, OR, NOT
	}

	private final Operation operation;
	private final Condition left;
	private final Condition right;

	public CompositeCondition(Operation operation, Condition left, Condition right) {
		this.operation = operation;
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean matchedBy(RequestMatcher matcher) {
		// Checked before the switch so a missing operand makes even NOT return false; negating a
		// condition that cannot be evaluated never matches every request.
		if (left == null || (right == null && operation != Operation.NOT)) {
			return false;
		}
		switch (operation) {
			case AND:
				return left.matchedBy(matcher) && right.matchedBy(matcher);
			case OR:
				return left.matchedBy(matcher) || right.matchedBy(matcher);
			default:
				return !left.matchedBy(matcher);
		}
	}

	/**
	 * A negation may overlap anything; otherwise the composite overlaps what either side overlaps.
	 */
	@Override
	public boolean overlaps(Condition otherCondition) {
		if (operation == Operation.NOT) {
			return true;
		}
		return left.overlaps(otherCondition) || right.overlaps(otherCondition);
	}

	@Override
	public int getNumberOfClauses() {
		return left.getNumberOfClauses() + (right == null ? 0 : right.getNumberOfClauses());
	}

	@Override
	public int getNumberOfHeaderClauses() {
		return left.getNumberOfHeaderClauses() + (right == null ? 0 : right.getNumberOfHeaderClauses());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes the same three fields that equals compares, with a null operand counted as 0, so
		// equal composites share a hash.
		int result = operation.hashCode();
		result = prime * result + ((left == null) ? 0 : left.hashCode());
		result = prime * result + ((right == null) ? 0 : right.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CompositeCondition other = (CompositeCondition) obj;
		return operation == other.operation && Objects.equals(left, other.left)
				&& Objects.equals(right, other.right);
	}

	@Override
	public String toString() {
		if (operation == Operation.NOT) {
			return "NOT (" + left + ")";
		}
		// String concatenation prints a missing operand as "null".
		return "(" + left + ") " + operation + " (" + right + ")";
	}
}
