package com.zaldarex.proxy.tcp;

import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.ssl.SslHandler;

public final class ProxyUtils {
	private ProxyUtils() {}
	
	/**
	 * Copy the readable data from the channel buffer to a byte array and return it.
	 * 
	 * @param channelBuffer the buffer to copy from
	 * @return a byte array containing a copy of the readable data in the given buffer,
	 * starting at its current reader index
	 */
	public static byte[] copyReadableDataFrom(ChannelBuffer channelBuffer) {
		byte[] data = new byte[channelBuffer.readableBytes()];
		// Mark and reset put the reader index back, so the buffer can still be forwarded in full
		// after the copy.
		channelBuffer.markReaderIndex();
		channelBuffer.readBytes(data);
		channelBuffer.resetReaderIndex();
		return data;
	}

	
	/**
	 * Closes the specified channel after all queued write requests are flushed.
	 */
	public static void closeOnFlush(Channel ch) {
	    if (ch != null && ch.isConnected()) {
	        // Writing an empty buffer queues behind pending writes, so the close listener fires
	        // only after they are flushed. Unconnected or null channels are left untouched.
	        ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(
	                ChannelFutureListener.CLOSE);
	    }
	}

	public static InetSocketAddress getLocalWildcardAddressOf(Channel inboundChannel) {
		InetSocketAddress localAddress = (InetSocketAddress) inboundChannel.getLocalAddress();
		return new InetSocketAddress(localAddress.getPort());
	}
	
	/**
	 * Encodes each '|' as "%7C" so the text parses as a URI; null stays null.
	 */
	public static String encodePipes(String uri) {
		return uri == null ? null : uri.replace("|", "%7C");
	}

	/**
	 * Turns each "%7C" back into '|'; null stays null.
	 */
	public static String unencodePipes(String uri) {
		return uri == null ? null : uri.replace("%7C", "|");
	}

	/**
	 * A client-side SslHandler over the given engine that starts the handshake itself. Netty 3's
	 * SslHandler drops records of a TLS 1.3 client handshake, so the engine keeps to TLS 1.2 and below.
	 */
	public static SslHandler newClientSslHandler(SSLEngine engine) {
		engine.setUseClientMode(true);
		engine.setEnabledProtocols(Arrays.stream(engine.getEnabledProtocols()).filter(p -> !"TLSv1.3".equals(p)).toArray(String[]::new));
		SslHandler sslHandler = new SslHandler(engine);
		sslHandler.setIssueHandshake(true);
		return sslHandler;
	}

	public static InetSocketAddress normalise(InetSocketAddress inetSocketAddress) {
		// This is a place-holder implementation that does nothing yet.
		return inetSocketAddress;
	}
}
