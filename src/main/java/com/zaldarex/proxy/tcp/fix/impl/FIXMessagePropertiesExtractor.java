/*
 * Turns one FIX message into a tag-to-value map by decoding the buffer as US-ASCII, splitting it
 * on the SOH byte and cutting each field at its first '='.
 */
package com.zaldarex.proxy.tcp.fix.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public class FIXMessagePropertiesExtractor implements PropertiesExtractor {
	
	
	@Override
	public MessageProperties extractProperties(ChannelBuffer buffer, Boolean direction, ConnectionProperties connectionProperties) {
		Map<String, String> properties = new HashMap<String, String>();
		String decodedString = buffer.toString(Charset.forName("US-ASCII"));
		String[] fields = decodedString.split("\\x01");
		for(String field : fields) {
			// Fields with no '=' are dropped, and a repeated tag keeps only its last value because
			// put replaces the earlier entry.
			int eqPos = field.indexOf("=");
			if(eqPos > -1) {
				String tag = field.substring(0, eqPos);
				String value = field.substring(eqPos + 1 );		
				properties.put(tag, value);
			}
		}
		
		return new MessageProperties(properties);
	}
}
