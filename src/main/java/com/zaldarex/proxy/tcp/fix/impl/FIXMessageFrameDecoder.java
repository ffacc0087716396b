package com.zaldarex.proxy.tcp.fix.impl;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Frame decoder that breaks a FIX byte stream into whole FIX messages, using the BodyLength field
 * to find where each message ends.
 */
public class FIXMessageFrameDecoder extends FrameDecoder {

	public FIXMessageFrameDecoder(boolean unfold) {
		super(unfold);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// A parser follows one stream from its first byte, so a new one reads the buffered bytes
		// from the start of the next message each time.
		byte[] bytes = new byte[buffer.readableBytes()];
		// getBytes copies without moving the reader index.
		buffer.getBytes(buffer.readerIndex(), bytes);
		int length = new FIXMessageLengthParser().getMessageLength(bytes);
		// Returning null leaves the buffer untouched, so FrameDecoder tries again once more bytes
		// arrive.
		if (length == -1 || buffer.readableBytes() < length) {
			return null;
		}
		// Advances the reader index by exactly one message; any bytes after it stay for the next
		// decode call.
		return buffer.readBytes(length);
	}
}
