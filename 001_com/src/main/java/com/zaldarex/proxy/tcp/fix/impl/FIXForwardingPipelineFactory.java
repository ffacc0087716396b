package com.zaldarex.proxy.tcp.fix.impl;

import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.impl.ForwardingInboundHandler;
import com.zaldarex.vie.comms.logger.util.ServerLogger;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class FIXForwardingPipelineFactory implements ChannelPipelineFactory {
	
	private final ClientSocketChannelFactory clientSocketChannelFactory;
	private final ForwardingRuleRegistry forwardingRuleRegistry ;
	private final ListenerRegistry listenerRegistry;
	private final InetSocketAddress proxyAddress;
	private final InetSocketAddress baseDestinationAddress;
	private final ServerLogger remoteLogger;

	
	public FIXForwardingPipelineFactory(ForwardingRuleRegistry forwardingRuleRegistry, ListenerRegistry listenerRegistry, InetSocketAddress proxyAddress, InetSocketAddress baseDestinationAddress, ServerLogger remoteLogger) {
		// Created once per factory instance with cached thread pools for its boss and worker
		// threads, so every handler made by getPipeline opens outbound connections through this
		// same factory.
		this.clientSocketChannelFactory = new NioClientSocketChannelFactory(Executors
				.newCachedThreadPool(), Executors.newCachedThreadPool());
		this.forwardingRuleRegistry = forwardingRuleRegistry;
		this.listenerRegistry = listenerRegistry;
		this.proxyAddress = proxyAddress;
		this.baseDestinationAddress = baseDestinationAddress;
		this.remoteLogger = remoteLogger;
	}
	
	@Override
	public ChannelPipeline getPipeline() throws Exception {
		// New decoder and handler objects are made on each call, so channels share only the fields
		// above, never per-connection state.
		ChannelPipeline channelPipeline = Channels.pipeline();
		// Added first so that the handler receives whole framed messages rather than raw byte
		// chunks.
		channelPipeline.addLast("framer", new FIXMessageFrameDecoder(false));
		channelPipeline.addLast("handler", new ForwardingInboundHandler(clientSocketChannelFactory, new FIXMessagePropertiesExtractor(), forwardingRuleRegistry, listenerRegistry, proxyAddress, baseDestinationAddress, true , remoteLogger));
		
		return channelPipeline;
	}

}
