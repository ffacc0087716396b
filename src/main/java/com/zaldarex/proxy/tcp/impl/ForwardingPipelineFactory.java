/*
 * Builds the Netty pipeline for each client connection accepted on a forwarding port. The pipeline
 * has an optional server-side TLS layer, an optional framing decoder and an inbound forwarding
 * handler. Settings are gathered through the nested Builder, usually started by the static builder
 * method with the required values, and are then copied into final fields by build. getPipeline
 * runs per accepted connection, so the handler it creates is new each time. The registries, SSL
 * contexts and any directly set decoder are the same objects in every pipeline.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.zaldarex.proxy.tcp.cics.ipic.impl.IPICForwardingInboundHandler;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.ssl.SslHandler;

public class ForwardingPipelineFactory implements ChannelPipelineFactory {
	
	/**
	 * Asked for a framing decoder each time a pipeline is built, so callers can give each
	 * connection its own instance.
	 */
	public interface FrameDecoderFactory {
		FrameDecoder getFrameDecoder();
	}
	
	/**
	 * Mutable collector of settings. build copies every field into a new factory, so setter calls
	 * after build do not change factories already built.
	 */
	public static class Builder {
		
		private ClientSocketChannelFactory clientSocketChannelFactory;
		private ForwardingRuleRegistry forwardingRuleRegistry;
		private ListenerRegistry listenerRegistry;
		private InetSocketAddress proxyAddress;
		private InetSocketAddress baseDestinationAddress;
		private ForwardType forwardType;
		private DisconnectModeType disconnectModeType;
		/**
		 * Defaults to false and only reaches the generic inbound handler, never the IPIC one.
		 */
		private boolean isPerMessageBased = false;
		private FrameDecoder decoder;
		private FrameDecoderFactory frameDecoderFactory;
		/**
		 * Defaults to a no-op extractor, so the handlers get a non-null extractor unless null is
		 * set explicitly.
		 */
		private PropertiesExtractor propertiesExtractor = new NoOpPropertiesExtractor();
		/**
		 * The server context adds TLS to the client-facing side in getPipeline. The client context
		 * is only handed on to the inbound handler.
		 */
		private SSLContext sslServerContext;
		private SSLContext sslClientContext;
		
		public ForwardingPipelineFactory build(){
			return new ForwardingPipelineFactory(this);
		}

		public Builder clientSocketChannelFactory(ClientSocketChannelFactory clientSocketChannelFactory) {
			this.clientSocketChannelFactory = clientSocketChannelFactory;
			return this;
		}
		
		public Builder frameDecoderFactory(FrameDecoderFactory frameDecoderFactory) {
			this.frameDecoderFactory = frameDecoderFactory;
			return this;
		}

		public Builder forwardingRuleRegistry(ForwardingRuleRegistry forwardingRuleRegistry) {
			this.forwardingRuleRegistry = forwardingRuleRegistry;
			return this;
		}

		public Builder listenerRegistry(ListenerRegistry listenerRegistry) {
			this.listenerRegistry = listenerRegistry;
			return this;
		}

		public Builder proxyAddress(InetSocketAddress proxyAddress) {
			this.proxyAddress = proxyAddress;
			return this;
		}

		public Builder baseDestinationAddress(InetSocketAddress baseDestinationAddress) {
			this.baseDestinationAddress = baseDestinationAddress;
			return this;
		}

		public Builder disconnectModeType(DisconnectModeType disconnectModeType) {
			this.disconnectModeType = disconnectModeType;
			return this;
		}

		public Builder forwardType(ForwardType forwardType) {
			this.forwardType = forwardType;
			return this;
		}

		public Builder perMessageBased(boolean isPerMessageBased) {
			this.isPerMessageBased = isPerMessageBased;
			return this;
		}
		
		public Builder frameDecoder(FrameDecoder decoder) {
			this.decoder = decoder;
			return this;
		}
		
		public Builder propertiesExtractor(PropertiesExtractor propertiesExtractor){
			this.propertiesExtractor = propertiesExtractor;
			return this;
		}
		
		public Builder sslServerContext(SSLContext sslServerContext) {
			this.sslServerContext = sslServerContext;
			return this;
		}

		public Builder sslClientContext(SSLContext sslClientContext) {
			this.sslClientContext = sslClientContext;
			return this;
		}
		
		
	}
	
	private final ForwardingRuleRegistry forwardingRuleRegistry;
	private final ListenerRegistry listenerRegistry;
	private final InetSocketAddress proxyAddress;
	private final InetSocketAddress baseDestinationAddress;
	private final ForwardType forwardType;
	private final FrameDecoder decoder;
	private final FrameDecoderFactory frameDecoderFactory;
	private final PropertiesExtractor propertiesExtractor;
	private final boolean isPerMessageBased;
	private final SSLContext sslServerContext;
	private final SSLContext sslClientContext;
	private final ClientSocketChannelFactory clientSocketChannelFactory;
	private final DisconnectModeType disconnectModeType;
	
	/**
	 * Copies every builder field, including forwardType. getForwardingInboundHandlerByType
	 * switches on forwardType, so a null value would throw there.
	 */
	private ForwardingPipelineFactory(Builder builder){
		this.forwardingRuleRegistry = builder.forwardingRuleRegistry;
		this.listenerRegistry = builder.listenerRegistry;
		this.proxyAddress = builder.proxyAddress;
		this.baseDestinationAddress = builder.baseDestinationAddress;
		this.forwardType = builder.forwardType;
		this.decoder = builder.decoder;
		this.propertiesExtractor = builder.propertiesExtractor;
		this.isPerMessageBased = builder.isPerMessageBased;
		this.sslServerContext = builder.sslServerContext;
		this.sslClientContext = builder.sslClientContext;
		this.clientSocketChannelFactory = builder.clientSocketChannelFactory;
		this.disconnectModeType = builder.disconnectModeType;
		this.frameDecoderFactory = builder.frameDecoderFactory;
	}
	
	/**
	 * Called once per getPipeline, so each connection gets its own handler instance and the state
	 * that goes with it.
	 */
	private ForwardingInboundHandler getForwardingInboundHandlerByType(){
		// IPIC and IPICS get their own handler, which takes no shared frame decoder or
		// per-message flag; every other type uses the generic handler.
		switch (forwardType) {
		case IPIC:	
		case IPICS:	
			return new IPICForwardingInboundHandler(clientSocketChannelFactory, propertiesExtractor, forwardingRuleRegistry, listenerRegistry, proxyAddress, baseDestinationAddress, frameDecoderFactory, forwardType, disconnectModeType, sslClientContext);
		default:
			return new ForwardingInboundHandler(clientSocketChannelFactory, propertiesExtractor, forwardingRuleRegistry, listenerRegistry, proxyAddress, baseDestinationAddress, decoder, frameDecoderFactory, isPerMessageBased, forwardType, disconnectModeType, sslClientContext);	
		}
	}
	
	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline channelPipeline = Channels.pipeline();
        // TLS is added only when a server context was set. Without one, the client side is plain
        // TCP.
        if (sslServerContext != null){
        	SSLEngine engine = sslServerContext.createSSLEngine();
            engine.setUseClientMode(false); // this is a server side connection, i.e. will always be in server mode
            SslHandler sslHandler = new SslHandler(engine);
            // The handler waits for the client's handshake instead of starting one, as a TLS
            // server does.
            sslHandler.setIssueHandshake(false); // client needs to start the handshake
            channelPipeline.addLast("ssl", sslHandler);
        }
        // A directly set decoder takes precedence over the factory. That one instance is added to
        // every pipeline, whereas the factory is asked again for each one. With neither set, bytes
        // reach the handler unframed.
        if (decoder != null){
        	channelPipeline.addLast("framer", decoder);
        } else if (frameDecoderFactory != null){
        	channelPipeline.addLast("framer", frameDecoderFactory.getFrameDecoder());
        }
		// Added last so that inbound events pass through TLS and framing first. The order of
		// addLast calls is the order in which upstream events are processed.
		channelPipeline.addLast("handler", getForwardingInboundHandlerByType());
		return channelPipeline;
	}

	/**
	 * Sets in one call the values every pipeline needs. Optional settings such as decoders,
	 * extractors and SSL contexts are added with the fluent setters before build.
	 */
	public static Builder builder(ClientSocketChannelFactory clientSocketChannelFactory, ForwardingRuleRegistry forwardingRuleRegistry, ListenerRegistry listenerRegistry, 
			InetSocketAddress proxyAddress, InetSocketAddress baseDestinationAddress, ForwardType forwardType, DisconnectModeType disconnectModeType){
		Builder builder = new Builder();
		builder.clientSocketChannelFactory = clientSocketChannelFactory;
		builder.forwardingRuleRegistry = forwardingRuleRegistry;
		builder.listenerRegistry = listenerRegistry;
		builder.proxyAddress = proxyAddress;
		builder.baseDestinationAddress = baseDestinationAddress;
		builder.forwardType = forwardType;
		builder.disconnectModeType = disconnectModeType;
		return builder;
	}
	
}
