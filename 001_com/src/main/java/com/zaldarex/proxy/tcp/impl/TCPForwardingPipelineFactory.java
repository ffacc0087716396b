/*
 * Supplies Netty with a new pipeline for each channel, each pipeline holding a single forwarding
 * handler. The constructor stores the registries, addresses and logger and creates one NIO client
 * socket channel factory. getPipeline then passes that same factory and the stored values to every
 * handler it builds, so all channels from one instance share the client factory and its thread
 * pools.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.vie.comms.logger.util.ServerLogger;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class TCPForwardingPipelineFactory implements ChannelPipelineFactory {

    private final ForwardingRuleRegistry forwardingRuleRegistry;
    private final ListenerRegistry listenerRegistry;
    private final InetSocketAddress proxyAddress;
    private final InetSocketAddress baseDestinationAddress;
    private final ServerLogger remoteLogger;
    private final ClientSocketChannelFactory clientSocketChannelFactory;


    public TCPForwardingPipelineFactory(ForwardingRuleRegistry forwardingRuleRegistry,
            ListenerRegistry listenerRegistry, InetSocketAddress proxyAddress,
            InetSocketAddress baseDestinationAddress, ServerLogger remoteLogger) {

        super();
        // The client factory is built once per instance, with one cached pool for its boss threads
        // and one for its workers. Cached pools create threads on demand and reuse idle ones.
        clientSocketChannelFactory =
            new NioClientSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool());
        this.forwardingRuleRegistry = forwardingRuleRegistry;
        this.listenerRegistry = listenerRegistry;
        this.proxyAddress = proxyAddress;
        this.baseDestinationAddress = baseDestinationAddress;
        this.remoteLogger = remoteLogger;

    }

    /**
     * Netty calls this once per new channel, so each call builds its own handler and
     * NoOpPropertiesExtractor, while the client factory, registries, addresses and logger are the
     * instances held by this factory.
     */
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline channelPipeline = Channels.pipeline();

        // The handler is the pipeline's only entry, so it is both first and last under the name
        // "handler".
        channelPipeline.addLast("handler",
            new ForwardingInboundHandler(clientSocketChannelFactory,
                new NoOpPropertiesExtractor(),
                    forwardingRuleRegistry, listenerRegistry,
                    proxyAddress, baseDestinationAddress, false, remoteLogger));

        return channelPipeline;
    }
}
