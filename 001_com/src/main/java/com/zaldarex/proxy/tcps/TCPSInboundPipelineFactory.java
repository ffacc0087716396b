/*
 * Builds the Netty pipeline for each accepted TLS connection on the proxy's listening side: a
 * server-mode SSL handler decrypts the traffic, and a forwarding handler then receives it along
 * with the forwarding-rule and listener registries, the addresses and the outbound pipeline
 * factory. The constructor stores these shared values and creates one NIO client channel factory
 * that every forwarding handler built here reuses. Netty calls getPipeline once per new channel.
 */
package com.zaldarex.proxy.tcps;

import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.impl.ForwardingInboundHandler;
import com.zaldarex.proxy.tcp.impl.NoOpPropertiesExtractor;
import com.zaldarex.vie.comms.logger.util.ServerLogger;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

public class TCPSInboundPipelineFactory implements ChannelPipelineFactory {

	private final ForwardingRuleRegistry forwardingRuleRegistry;
	private final ListenerRegistry listenerRegistry;
	private final InetSocketAddress proxyAddress;
	private final InetSocketAddress baseDestinationAddress;
	private final ServerLogger remoteLogger;
	private final SSLContext serverContext;
	/**
	 * Shared by all pipelines from this factory; its boss and worker threads come from two cached
	 * thread pools created in the constructor.
	 */
	private final ClientSocketChannelFactory clientSocketChannelFactory;
	private final ChannelPipelineFactory outboundFactory;

	public TCPSInboundPipelineFactory(
			final ForwardingRuleRegistry inForwardingRuleRegistry,
			final ListenerRegistry inListenerRegistry,
			final InetSocketAddress inProxyAddress,
			final InetSocketAddress inBaseDestinationAddress,
			final SSLContext inSSLContext,
			final ServerLogger inRemoteLogger,
			final ChannelPipelineFactory inOutboundFactory) {
		forwardingRuleRegistry = inForwardingRuleRegistry;
		listenerRegistry = inListenerRegistry;
		proxyAddress = inProxyAddress;
		baseDestinationAddress = inBaseDestinationAddress;
		serverContext = inSSLContext;
		remoteLogger = inRemoteLogger;
		outboundFactory = inOutboundFactory;
		clientSocketChannelFactory =
				new NioClientSocketChannelFactory(
						Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool());
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		final ChannelPipeline channelPipeline = Channels.pipeline();
		// A fresh engine on each call, because an SSLEngine carries the state of one TLS session
		// and cannot serve two connections.
		final SSLEngine engine = serverContext.createSSLEngine();
		// Server mode makes this side answer the client's handshake instead of starting one.
		engine.setUseClientMode(false);
		// Added first, so the handler after it reads decrypted data and its writes are encrypted
		// before leaving.
		channelPipeline.addLast("ssl", new SslHandler(engine));
		channelPipeline.addLast("handler", new ForwardingInboundHandler(
				clientSocketChannelFactory,
				new NoOpPropertiesExtractor(),
				forwardingRuleRegistry,
				listenerRegistry,
				proxyAddress,
				baseDestinationAddress,
				null,
				false,
				remoteLogger,
				outboundFactory));
		return channelPipeline;
	}
}
