package com.zaldarex.proxy.tcp;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Interface for creating the event message properties from the data.
 */
public interface PropertiesExtractor {
	
	/**
	 * Extract information from the data received by the proxy in order
	 * to determine the connection and message properties.
	 * This method must not place the reader index before the parse point,
	 * in order to ensure that the data can be forwarded without loss.
	 * @param data a channel buffer containing some incoming data
	 * @param direction <code>true</code> for data from the client, <code>false</code> for replies
	 * @param connectionProperties the properties of the connection the data arrived on
	 * @return the message properties
	 */
	public MessageProperties extractProperties(ChannelBuffer data, Boolean direction, ConnectionProperties connectionProperties) throws Exception;
}
