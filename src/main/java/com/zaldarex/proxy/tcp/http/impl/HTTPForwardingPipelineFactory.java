/*
 * Builds the pipeline for each accepted HTTP client connection in a fixed order:
 * HTTPRequestDecoder, then HTTPHostSetter with the configured host, then a new
 * HTTPForwardingInboundHandler. Upstream data passes through them in that order, so the forwarding
 * handler receives messages only after the host setter has run. The client channel factory and
 * addresses are shared, while every call creates new handler instances.
 */
package com.zaldarex.proxy.tcp.http.impl;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

public class HTTPForwardingPipelineFactory implements
		ChannelPipelineFactory {
	private final ClientSocketChannelFactory clientSocketChannelFactory;
	
	private final InetSocketAddress proxyAddress;

	private final InetSocketAddress destinationAddress;
	
	private final String httpHost;

	public HTTPForwardingPipelineFactory(
			final ClientSocketChannelFactory clientSocketChannelFactory,
			final InetSocketAddress proxyAddress, 
			final InetSocketAddress destinationAddress,
			final String httpHost ) {
		this.proxyAddress = proxyAddress;
		this.destinationAddress = destinationAddress;
		this.httpHost = httpHost;
		this.clientSocketChannelFactory = clientSocketChannelFactory;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		// A fresh pipeline per call, so no handler instance is shared between connections.
		ChannelPipeline channelPipeline = Channels.pipeline();

		channelPipeline.addLast("decoder", new HTTPRequestDecoder());
		channelPipeline.addLast("hostsetter", new HTTPHostSetter(httpHost));
		// A new instance is required for each connection, because the handler keeps per-connection
		// fields such as its channels and connection properties.
		channelPipeline.addLast("handler", new HTTPForwardingInboundHandler(
				clientSocketChannelFactory, proxyAddress, destinationAddress));

		return channelPipeline;
	}

}
