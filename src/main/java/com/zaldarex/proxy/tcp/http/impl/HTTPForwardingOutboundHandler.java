/*
 * Relays whatever the destination connection delivers back to the client channel, holding the lock
 * shared with HTTPForwardingInboundHandler during each write. When the destination closes, the
 * close is logged and the client channel is passed to ProxyUtils.closeOnFlush. On an exception,
 * both channels are passed to it. The correlation ID is used only to tag the warning log.
 */
package com.zaldarex.proxy.tcp.http.impl;

import com.zaldarex.proxy.tcp.ProxyUtils;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.locks.Lock;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class HTTPForwardingOutboundHandler extends SimpleChannelUpstreamHandler {
	
	private static final Logger log = LoggerFactory.getLogger(HTTPForwardingOutboundHandler.class);


	private final Channel inboundChannel;
	/**
	 * The same lock object as the inbound handler's trafficLock, so writes in both directions are
	 * made under one lock.
	 */
	private final Lock trafficLock;
	private final String correlationId;
	
	public HTTPForwardingOutboundHandler(final Channel inboundChannel,
			final Lock trafficLock, final String correlationId) {
		this.inboundChannel = inboundChannel;
		this.trafficLock = trafficLock;
		this.correlationId = correlationId;
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx,
			final MessageEvent e) throws Exception {
		try {
			trafficLock.lock();
			// Writes each reply message to the client channel as it arrives, without changing it.
			inboundChannel.write(e.getMessage());
		} finally {
			trafficLock.unlock();
		}
	}

	@Override
	public void channelClosed(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) throws Exception {
		Channel channel = e.getChannel();
		SocketAddress addr = channel.getRemoteAddress();
		log.log(Level.INFO, "Channel closed at destination: " 
				+ (addr instanceof InetSocketAddress ? TCPEndpoint.uriString((InetSocketAddress)addr) : addr));
		ProxyUtils.closeOnFlush(inboundChannel);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx,
			final ExceptionEvent e) throws Exception {
		log.log(Level.WARNING, e.getCause(), "HTTPForwardingOutboundHandler#exceptionCaught, correlationId: " + correlationId);
		// Both the failing destination channel and the client channel are handed to closeOnFlush.
		ProxyUtils.closeOnFlush(e.getChannel());
		ProxyUtils.closeOnFlush(inboundChannel);
	}
}
