package com.zaldarex.proxy.tcp;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Interface for objects that match connection and message properties in order to deliver
 * appropriate notifications about recorded events.
 *
 */
public interface PropertiesMatcher {
	/**
	 * Add the given key-value pair to the properties match map.
	 * @param key the key; should not be one of the
	 * {@link #SPECIAL_ADDRESS_PROPERTIES}.
	 * @param value the value
	 */
	public void putPropertyMatch(String key, String value);
	
	/**
	 * Check to see if the given connection and message properties match the
	 * target properties.
	 * @param connectionProperties the connection properties for a new connection
	 * @param messageProperties the message properties of a new incoming connection
	 * @return <code>true</code> if the properties match, <code>false</code> otherwise.
	 */
	public boolean matches(ConnectionProperties connectionProperties, MessageProperties messageProperties);
	
	/**
	 * @return the special destination address property or <code>null</code>
	 */
	public InetSocketAddress getBaseDestinationAddress();

	/**
	 * @return the Activity ID for this message match set.
	 */
	public String getActivityId();

	/**
	 * The property key indicating a proxy hostname/port target property.
	 */
	public static final String PROXY_ADDRESS = "proxyAddress";
	
	/**
	 * The property key indicating a source hostname/port target property.
	 */
	public static final String SOURCE_ADDRESS = "sourceAddress";
	
	/**
	 * The property key indicating a destination hostname/port target property.
	 */
	public static final String DESTINATION_ADDRESS = "destinationAddress";
	
	/**
	 * The property key indicating a base destination hostname/port target property.
	 */
	public static final String BASE_DESTINATION_ADDRESS = "baseDestinationAddress";
	
	/**
	 * The set of special properties that contain address parts. These properties also need to be
	 * checked for address substitution.
	 */
	public static final Set<String> SPECIAL_ADDRESS_PROPERTIES = 
		Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
				BASE_DESTINATION_ADDRESS,
				DESTINATION_ADDRESS,
				PROXY_ADDRESS,
				SOURCE_ADDRESS
				)));
}
