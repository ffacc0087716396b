/*
 * Builds a Netty pipeline for each accepted proxy connection: inbound bytes are first cut into IMS
 * Connect messages by a frame decoder, then passed to a forwarding handler. The handler gets the
 * shared registries, the proxy and base destination addresses, the logger and one client channel
 * factory held by this object for its outgoing connections.
 */
package com.zaldarex.proxy.tcp.imsconnect.impl;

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

public class IMSConnectForwardingPipelineFactory implements
ChannelPipelineFactory {

    private final ForwardingRuleRegistry forwardingRuleRegistry;
    private final ListenerRegistry listenerRegistry;
    private final InetSocketAddress proxyAddress;
    private final InetSocketAddress baseDestinationAddress;
    private final ServerLogger remoteLogger;
    /**
     * One client channel factory serves every pipeline this object creates; its boss and worker
     * pools are unbounded cached thread pools.
     */
    private final ClientSocketChannelFactory clientSocketChannelFactory = new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(), Executors.newCachedThreadPool());

    public IMSConnectForwardingPipelineFactory(
            ForwardingRuleRegistry forwardingRuleRegistry,
            ListenerRegistry listenerRegistry,
            InetSocketAddress proxyAddress,
            InetSocketAddress baseDestinationAddress,
            ServerLogger remoteLogger) {
        this.forwardingRuleRegistry = forwardingRuleRegistry;
        this.listenerRegistry = listenerRegistry;
        this.proxyAddress = proxyAddress;
        this.baseDestinationAddress = baseDestinationAddress;
        this.remoteLogger = remoteLogger;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Netty calls this once per accepted channel, so each connection gets its own pipeline and
        // handler.
        ChannelPipeline channelPipeline = Channels.pipeline();

        // The framer goes ahead of the handler so the handler sees whole messages. A new instance
        // is made each time because a Netty frame decoder keeps per-channel buffered bytes.
        channelPipeline.addLast("framer", new IMSConnectMessageFrameDecoder());
        // The handler is given its own fresh decoder and extractor, not the framer above.
        channelPipeline
                .addLast(
                        "handler",
                        new ForwardingInboundHandler(
                                clientSocketChannelFactory,
                                new IMSConnectMessagePropertiesExtractor(),
                                forwardingRuleRegistry,
                                listenerRegistry,
                                proxyAddress,
                                baseDestinationAddress,
                                new IMSConnectMessageFrameDecoder(),
                                true,
                                remoteLogger
                         ));
        return channelPipeline;
    }
}
