package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.PropertiesMatcher;
import com.zaldarex.proxy.tcp.cics.ipic.impl.CICSIPICConnectionPropertiesMatcher;
import com.zaldarex.vie.comms.proxy.Proxy.Condition;

/**
 * Provides the relevant properties matcher given the protocol and overall
 * condition.
 *
 */
public class PropertiesMatcherFactory {

	private final Condition overallCondition;
	private final String activityId;

	/**
	 * A Builder for a PropertiesMatcherFactory.
	 */
	public static class Builder {

		/**
		 * The fields are set directly by builder(...), or through the setter-style methods below.
		 */
		private Condition overallCondition;
		private String activityId;

		public PropertiesMatcherFactory build() {
			return new PropertiesMatcherFactory(this);
		}

		public Builder overallCondition(Condition overallCondition) {
			this.overallCondition = overallCondition;
			return this;
		}

		public Builder activityId(String activityId) {
			this.activityId = activityId;
			return this;
		}

	}

	private PropertiesMatcherFactory(Builder builder) {
		this.overallCondition = builder.overallCondition;
		this.activityId = builder.activityId;
	}

	/**
	 * Provide the relevant properties matcher given the protocol and overall
	 * condition.
	 * 
	 * @return the matcher for the condition's CICS type, or the generic connection matcher
	 */
	public PropertiesMatcher getPropertiesMatcher() {

		// Only the condition tree is used to choose the matcher; a CICS type of "IPIC" selects the
		// IPIC matcher.
		String cicsType = getStringConditionPropertyByType(overallCondition, Condition.Type.CICS_TYPE);
		if ("IPIC".equals(cicsType)) {
			return new CICSIPICConnectionPropertiesMatcher(overallCondition, activityId);
		}

		// Others
		return new ConnectionPropertiesMatcher(overallCondition, activityId);

	}

	/** 
	 * Locate a Condition of a particular type and extract the string condition value out.
	 * @param condition
	 * @param propType
	 * @return the string condition value, or null if none is found
	 */
	private String getStringConditionPropertyByType(Condition condition, Condition.Type propType) {
		// condition itself is not null-checked; a null overall condition or a null AND child
		// throws.
		if(propType == null) {
			return null;
		}
		// A matching node whose string condition is null makes the search go on to the second
		// branch.
		if (condition.getType() == propType) {
			return condition.getStringCondition();
		} else if (condition.getType() == Condition.Type.AND) {
			String propValue = getStringConditionPropertyByType(condition.getFirstCondition(), propType);
			if (propValue != null) {
				return propValue;
			}
			propValue = getStringConditionPropertyByType(condition.getSecondCondition(), propType);
			if (propValue != null) {
				return propValue;
			}
		}
		return null;
	}
	
	public static Builder builder(Condition overallCondition, String activityId) {
		Builder b = new Builder();
		b.overallCondition = overallCondition;
		b.activityId = activityId;
		return b;
	}

}
