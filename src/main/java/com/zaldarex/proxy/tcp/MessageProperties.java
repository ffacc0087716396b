/*
 * Holds a fixed snapshot of one message's extracted name-value pairs. Equality and hash come from
 * the map alone, so messages with the same properties compare equal.
 */
package com.zaldarex.proxy.tcp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The properties a PropertiesExtractor found in one message. Two instances with the same
 * properties are equal.
 */
public class MessageProperties {
	private final Map<String, String> properties;

	public MessageProperties(Map<String, String> properties) {
		// Copying before wrapping keeps later changes to the caller's map from showing here, which
		// lets getProperties return the read-only map itself.
		this.properties = Collections.unmodifiableMap(new HashMap<String, String>(properties));
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MessageProperties && properties.equals(((MessageProperties) obj).properties);
	}

	@Override
	public String toString() {
		return "MessageProperties " + properties;
	}
}
