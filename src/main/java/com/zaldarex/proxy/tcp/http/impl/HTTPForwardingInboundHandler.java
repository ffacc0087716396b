/*
 * Accepts a client connection for HTTP proxying and opens one matching connection to a fixed
 * destination. channelOpen pauses reads on the client channel, builds a client bootstrap whose
 * pipeline holds an HTTPForwardingOutboundHandler and an HttpRequestEncoder, and starts the
 * connect. Reads resume only after the connect succeeds; if it fails, the client channel is
 * closed. From then on, client messages are written to the outbound channel under trafficLock,
 * which the outbound handler also holds while writing replies back. A close or exception on one
 * side passes the peer channel to ProxyUtils.closeOnFlush.
 */
package com.zaldarex.proxy.tcp.http.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.ProxyUtils;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;

public class HTTPForwardingInboundHandler extends SimpleChannelUpstreamHandler {
	
	private static final Logger log = LoggerFactory.getLogger(HTTPForwardingInboundHandler.class);

	private final ClientSocketChannelFactory clientSocketChannelFactory;
	/**
	 * Shared with the outbound handler, so writes in both directions are made under the same lock.
	 */
	private final Lock trafficLock = new ReentrantLock();

	private ClientBootstrap cb;
	
	/**
	 * Set in channelOpen from the connect future before the connect completes; it stays null when
	 * destinationAddress is null.
	 */
	private Channel outboundChannel = null;
	private Channel inboundChannel = null;
	
	private InetSocketAddress sourceAddress = null;
	
	private final InetSocketAddress proxyAddress;
	
	private final InetSocketAddress destinationAddress;
	
	/**
	 * Null until channelOpen runs, which is why exceptionCaught checks it before reading the
	 * correlation ID.
	 */
	private ConnectionProperties connectionProperties = null;

	public HTTPForwardingInboundHandler(
			final ClientSocketChannelFactory clientSocketChannelFactory, 
			final InetSocketAddress proxyAddress,
			final InetSocketAddress destinationAddress ) {
		this.clientSocketChannelFactory = clientSocketChannelFactory;
		this.proxyAddress = proxyAddress;
		this.destinationAddress = destinationAddress;
	}

	@Override
	public void channelOpen(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) throws Exception {

		inboundChannel = e.getChannel();
		sourceAddress = (InetSocketAddress) inboundChannel.getRemoteAddress();
		InetSocketAddress localAddress = ProxyUtils
				.getLocalWildcardAddressOf(inboundChannel);

		log.log(Level.INFO, "Connection opened from sourceAddress: " + TCPEndpoint.uriString(sourceAddress) + 
				" into: " + TCPEndpoint.uriString(localAddress));
		
		// Builds the properties whose correlation ID tags the logs of both handlers for this
		// connection.
		connectionProperties = new ConnectionProperties(sourceAddress, proxyAddress, destinationAddress);

		// Suspend incoming traffic until connected to the remote host.
		inboundChannel.setReadable(false);
		cb = new ClientBootstrap(clientSocketChannelFactory);
		final HTTPForwardingOutboundHandler outboundHandler = new HTTPForwardingOutboundHandler(inboundChannel, trafficLock, connectionProperties.getCorrelationId());
		// Downstream writes start at the pipeline's end, so the encoder serializes each written
		// request; replies from the destination travel upstream to the handler.
		cb.getPipeline().addLast("handler", outboundHandler);
		cb.getPipeline().addLast("encoder", new HttpRequestEncoder());

		// Start the connection attempt.
		if (destinationAddress != null) {
			// use any destination address specified

			ChannelFuture outboundChannelFuture = cb.connect(destinationAddress);
			// The channel is available from the future at once, and because client reads are off,
			// messageReceived cannot use it before the connect finishes.
			outboundChannel = outboundChannelFuture.getChannel();
			outboundChannelFuture.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(final ChannelFuture future)
						throws Exception {
					if (future.isSuccess()) {
						// Connection attempt succeeded:
						// Begin to accept incoming traffic.
						log.log(Level.INFO, "Outbound connection created to: " + TCPEndpoint.uriString(destinationAddress));
						// The client data held back since channelOpen starts flowing only from
						// this point.
						inboundChannel.setReadable(true);
					} else {
						// Close the connection if the connection attempt has
						// failed.
						log.log(Level.WARNING, "Outbound connection failed to connect to: " + TCPEndpoint.uriString(destinationAddress));
						inboundChannel.close();
					}
				}
			});
		}
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx,
			final MessageEvent e) throws Exception {
		try {
			trafficLock.lock();
			// Forwards the message as produced by the earlier handlers of the client pipeline; the
			// outbound pipeline's encoder turns it back into bytes.
			outboundChannel.write(e.getMessage());
		} finally {
			trafficLock.unlock();
		}
	}

	@Override
	public void channelClosed(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) throws Exception {
		log.log(Level.INFO, "Channel closed at source: " + TCPEndpoint.uriString(sourceAddress));
		// The destination connection is passed to closeOnFlush along with the closed client side.
		ProxyUtils.closeOnFlush(outboundChannel);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) 
			throws Exception {
		// An exception raised before channelOpen has no connection properties, so it is logged
		// without a correlation ID.
		if (connectionProperties == null) {
			log.log(Level.WARNING, e.getCause(), "HTTPForwardingInboundHandler#exceptionCaught");
		} else {
			log.log(Level.WARNING, e.getCause(), "HTTPForwardingInboundHandler#exceptionCaught, correlationId: " + connectionProperties.getCorrelationId());
		}
		ProxyUtils.closeOnFlush(inboundChannel);
	}
}
