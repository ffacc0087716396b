/*
 * Serves as a properties extractor that ignores the buffer, the direction and the connection and
 * returns message properties with no entries.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;

import java.util.Collections;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * PropertiesExtractor implementation that just returns an empty properties set
 */
public class NoOpPropertiesExtractor implements PropertiesExtractor {
	@Override
	public MessageProperties extractProperties(ChannelBuffer buffer, Boolean direction, ConnectionProperties connectionProperties) throws Exception {
		Map<String,String> emptyMap = Collections.emptyMap();
		// A new MessageProperties is made on each call, wrapping the shared immutable empty map.
		return new MessageProperties(emptyMap);
	}
}
