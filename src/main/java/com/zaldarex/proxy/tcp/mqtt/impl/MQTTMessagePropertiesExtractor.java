package com.zaldarex.proxy.tcp.mqtt.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public class MQTTMessagePropertiesExtractor implements PropertiesExtractor {
	@Override
	public MessageProperties extractProperties(final ChannelBuffer buf, final Boolean direction, final ConnectionProperties connectionProperties) throws Exception {
		try {
			// The reader index is restored in the finally block, so the buffer is passed on unread
			// even when parsing throws.
			buf.markReaderIndex();
			final Map<String,String> properties = new HashMap<String, String>();
			final MQTTMessageWrapper msg = new MQTTMessageWrapper(buf);
			// skip fixed header
			buf.readBytes(msg.lengthSize+1);
			switch(msg.getType()) {
			case 1: {
				// Connect
				byte connectFlags;

				// skip protocol name ("MQIsdp" in 3.1, "MQTT" in 3.1.1) and version
				decodeString(buf);
				buf.readByte();

				connectFlags = buf.readByte();
				// skip keep-alive
				buf.readBytes(2);
				properties.put("ClientID", decodeString(buf));
				// Bit 2 is the Will flag; will topic and message come before the user name, so
				// they must be skipped first.
				if((connectFlags & 0x04) == 4) {
					// skip will topic
					decodeString(buf);
					// skip will message
					decodeString(buf);
				}
				// Bit 7 is the user name flag; the password after it is not read.
				if ((connectFlags & 0x80) == 128) {
					properties.put("UserName",decodeString(buf));
				}
				connectionProperties.setAllProperties(properties);
				break;
			}
			case 3: {
				// Publish
				properties.put("Topic",decodeString(buf));
				// A publish packet carries a packet identifier only at QoS 1 and 2.
				if (msg.getQoS()>0) {
					short msgID = buf.readShort();
					properties.put("MsgID", String.valueOf(msgID));
				}
				break;
			}
			}
			properties.put("Type", String.valueOf(msg.getType()));
			return new MessageProperties(properties);
		}
		finally {
			buf.resetReaderIndex();
		}
	}
	
	/**
	 * Reads a length-prefixed UTF-8 string as used by MQTT.
	 * 
	 * @param in
	 *            the buffer from which to read the string
	 * @return the string, or null if the buffer holds too few bytes
	 * @throws UnsupportedEncodingException
	 *             should never throw this exception
	 */
	static String decodeString(final ChannelBuffer in)
			throws UnsupportedEncodingException {
		if (in.readableBytes() < 2) {
			return null;
		}
		final int strLen = in.readUnsignedShort();
		if (in.readableBytes() < strLen) {
			return null;
		}
		final byte[] strRaw = new byte[strLen];
		in.readBytes(strRaw);
		return new String(strRaw, "UTF-8");
	}

}
