package com.zaldarex.proxy.tcp.mqtt.impl;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Frame decoder that breaks an MQTT byte stream into whole MQTT control packets, using the
 * remaining length of each fixed header.
 */
public class MQTTMessageFrameDecoder extends FrameDecoder {

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {
		// The fixed header needs its type byte and at least one length byte
		if (buf.readableBytes() < 2) {
			// Returning null makes FrameDecoder wait for more bytes and call decode again.
			return null;
		}
		final MQTTMessageWrapper msg = new MQTTMessageWrapper(buf);
		if (!msg.isComplete()) {
			return null;
		}
		// Only this packet's bytes are consumed; any bytes after it stay for the next call.
		return buf.readBytes(msg.getMessageLength());
	}
}
