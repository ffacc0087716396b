/*
 * Builds a Netty pipeline for each accepted client connection, and the last stage of that pipeline
 * forwards traffic toward a destination. Settings are gathered on the nested Builder, copied into
 * final fields by the private constructor, and reused for every pipeline that getPipeline creates.
 * An optional server-mode TLS stage comes first, then an optional frame decoder, then a new
 * ForwardingInboundHandler. The handler therefore sees decrypted data, and framed data when a
 * decoder is set. The client TLS context and the remaining settings are passed on to that handler
 * for the destination side.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.PropertiesExtractor;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Factory class that constructs the pipeline the forwarded traffic will pass through
 */
public class ForwardingPipelineFactory implements ChannelPipelineFactory {

    private final ForwardingRuleRegistry forwardingRuleRegistry;
    private final ListenerRegistry listenerRegistry;
    private final InetSocketAddress proxyAddress;
    private final InetSocketAddress baseDestinationAddress;
    private final ForwardType forwardType;
    private final FrameDecoder decoder;
    private final PropertiesExtractor propertiesExtractor;
    private final boolean isPerMessageBased;
    /**
     * Null means the client side is plain TCP and no ssl stage is added.
     */
    private final SSLContext sslServerContext;
    /**
     * Only passed on to ForwardingInboundHandler; this factory does not use it itself.
     */
    private final SSLContext sslClientContext;
    private final ClientSocketChannelFactory clientSocketChannelFactory;

    /**
     * Fields are copied once, so later calls on the same builder do not change a factory that has
     * already been built.
     */
    private ForwardingPipelineFactory(Builder builder) {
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
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Each call makes a fresh pipeline and a fresh handler, so handler state is per
        // connection; the decoder, by contrast, is the single instance set on the builder.
        ChannelPipeline channelPipeline = Channels.pipeline();
        if (sslServerContext != null) {
            final SSLEngine engine = sslServerContext.createSSLEngine();
            // Server mode, because the proxy ends the TLS session that the client opens.
            engine.setUseClientMode(false);
            // Enabled suites come from the default list of this context's socket factory, not from
            // the engine's own defaults.
            engine.setEnabledCipherSuites(sslServerContext.getSocketFactory().getDefaultCipherSuites());
            final SslHandler sslHandler = new SslHandler(engine);
            // With automatic handshake off, the handler does not start a handshake on connect; it
            // answers the client's opening handshake message instead.
            sslHandler.setIssueHandshake(false);

            channelPipeline.addLast("ssl", sslHandler);
        }

        if (decoder != null) {
            // Added after ssl so that framing works on decrypted bytes.
            channelPipeline.addLast("framer", decoder);
        }
        // The decoder is also given to the handler, together with the per-message flag that
        // changes how the outbound side closes and notifies.
        channelPipeline.addLast("handler",
            new ForwardingInboundHandler(
                clientSocketChannelFactory,
                propertiesExtractor,
                forwardingRuleRegistry,
                listenerRegistry,
                proxyAddress,
                baseDestinationAddress,
                decoder,
                isPerMessageBased,
                forwardType,
                sslClientContext));

        return channelPipeline;
    }

    /**
     * Takes the six values every factory needs, and the other Builder fields keep their defaults
     * unless set. Example: builder(f, rules, listeners, proxy, base,
     * type).perMessageBased(true).build() gives a plain-TCP, unframed, per-message pipeline with
     * the no-op extractor.
     */
    public static Builder builder(ClientSocketChannelFactory clientSocketChannelFactory,
                                  ForwardingRuleRegistry forwardingRuleRegistry,
                                  ListenerRegistry listenerRegistry,
                                  InetSocketAddress proxyAddress,
                                  InetSocketAddress baseDestinationAddress,
                                  ForwardType forwardType) {
            Builder builder = new Builder();
            builder.clientSocketChannelFactory = clientSocketChannelFactory;
            builder.forwardingRuleRegistry = forwardingRuleRegistry;
            builder.listenerRegistry = listenerRegistry;
            builder.proxyAddress = proxyAddress;
            builder.baseDestinationAddress = baseDestinationAddress;
            builder.forwardType = forwardType;
            return builder;
    }

    public static class Builder {

        private ClientSocketChannelFactory clientSocketChannelFactory;
        private ForwardingRuleRegistry forwardingRuleRegistry;
        private ListenerRegistry listenerRegistry;
        private InetSocketAddress proxyAddress;
        private InetSocketAddress baseDestinationAddress;
        private ForwardType forwardType;
        /**
         * Defaults are connection-level routing, no decoder, a NoOpPropertiesExtractor, and no TLS
         * on either side.
         */
        private boolean isPerMessageBased = false;
        private FrameDecoder decoder;
        private PropertiesExtractor propertiesExtractor = new NoOpPropertiesExtractor();
        private SSLContext sslServerContext;
        private SSLContext sslClientContext;

        public ForwardingPipelineFactory build() {
            return new ForwardingPipelineFactory(this);
        }

        /**
         * Each setter overwrites the value stored so far, including values set by builder(), and
         * returns this for chaining.
         */
        public Builder clientSocketChannelFactory(ClientSocketChannelFactory clientSocketChannelFactory) {
            this.clientSocketChannelFactory = clientSocketChannelFactory;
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

        public Builder propertiesExtractor(PropertiesExtractor propertiesExtractor) {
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
}
