/*
 * Adapts the session-aware forwarding inbound handler to IPIC traffic by supplying three hooks:
 * the test for a connection setup request, the reply to such a request, and the outbound handler
 * for each destination connection. Message parsing and reply building are delegated to
 * CICSIPICMessageUtils, and the superclass decides when each hook runs. Each outbound handler
 * finds its connection properties through propertiesByOutboundChannel, keyed by its own outbound
 * channel. It also gets a reference back to this handler so that it can report responses through
 * handleResponseReceived.
 */
package com.zaldarex.proxy.tcp.cics.ipic.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.zaldarex.proxy.tcp.impl.AbstractSessionAwareForwardingInboundHandler;
import com.zaldarex.proxy.tcp.impl.ConnectionPropertiesResolver;
import com.zaldarex.proxy.tcp.impl.DisconnectModeType;
import com.zaldarex.proxy.tcp.impl.ForwardType;
import com.zaldarex.proxy.tcp.impl.ForwardingPipelineFactory.FrameDecoderFactory;
import com.zaldarex.proxy.tcp.impl.ForwardingOutboundHandler;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

public class IPICForwardingInboundHandler extends
		AbstractSessionAwareForwardingInboundHandler {

	/**
	 * Adds no state of its own; every argument passes to the superclass unchanged.
	 */
	public IPICForwardingInboundHandler(
			ClientSocketChannelFactory clientSocketChannelFactory,
			PropertiesExtractor propertiesExtractor,
			ForwardingRuleRegistry forwardingRuleRegistry,
			ListenerRegistry listenerRegistry, InetSocketAddress proxyAddress,
			InetSocketAddress baseDestinationAddress,
			FrameDecoderFactory frameDecoderFactory, ForwardType forwardType, DisconnectModeType disconnectModeType, SSLContext sslClientContext) {
		super(clientSocketChannelFactory, propertiesExtractor,
				forwardingRuleRegistry, listenerRegistry, proxyAddress,
				baseDestinationAddress, frameDecoderFactory, forwardType, disconnectModeType, sslClientContext);
	}

	@Override
	protected boolean isConnectionSetupRequestMessage(ChannelBuffer buffer) {
		// A null buffer, or one whose toByteBuffer yields null, is reported as not being a setup
		// request, so the utility class never sees such input.
		if (buffer == null || buffer.toByteBuffer() == null) {
			return false;
		}

		return CICSIPICMessageUtils.isConnectionSetupRequestMessage(buffer);
	}

	@Override
	protected ChannelBuffer generateResponseConnectionMessage(
			ChannelBuffer requestMessageBuffer) {
		return CICSIPICMessageUtils
				.generateResponseConnectionMessage(requestMessageBuffer);
	}

	@Override
	protected ForwardingOutboundHandler getForwardingOutboundHandler(
			boolean isBaseDestination) {

		// The anonymous resolver reads propertiesByOutboundChannel each time resolve is called,
		// not when the handler is built, so properties registered for the channel after
		// construction are still found.
		return new IPICForwardingOutboundHandler(inboundChannel,
				trafficLock, listenerRegistry,
				new ConnectionPropertiesResolver() {

					@Override
					public ConnectionProperties resolve(
							final Channel outboundChannel) {
						return propertiesByOutboundChannel.get(outboundChannel);
					}

				}, propertiesExtractor, disconnectModeType, isBaseDestination,
				this);
	}

}
