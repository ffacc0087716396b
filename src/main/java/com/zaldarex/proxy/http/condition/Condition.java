/*
 * Base type for request conditions that can be combined. The and and or methods wrap this
 * condition and the argument in a CompositeCondition, while not wraps a single condition with a
 * null second operand. Subclasses decide matching through a RequestMatcher, overlap with other
 * conditions, and clause counts.
 */
package com.zaldarex.proxy.http.condition;

public abstract class Condition {
	public Condition and(Condition condition) {
		return new CompositeCondition(CompositeCondition.Operation.AND,this,condition);
	}
	public Condition or(Condition condition) {
		return new CompositeCondition(CompositeCondition.Operation.OR,this,condition);
	}
	public static Condition not(Condition condition) {
		return new CompositeCondition(CompositeCondition.Operation.NOT,condition,null);
	}
	public abstract boolean overlaps(Condition otherCondition);
	public abstract boolean matchedBy(RequestMatcher matcher);
	public abstract int getNumberOfClauses();
	public abstract int getNumberOfHeaderClauses();
	@Override
	public abstract String toString();
}
