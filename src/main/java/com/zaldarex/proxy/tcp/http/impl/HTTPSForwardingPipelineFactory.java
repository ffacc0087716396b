/*
 * Builds a Netty pipeline for each accepted connection that ends TLS as the server, decodes the
 * decrypted bytes as HTTP requests, passes them through a host setter given httpsHost, and hands
 * them to a forwarding handler built with the proxy and destination addresses and the client
 * channel factory. Every pipeline shares the values set in the constructor.
 */
package com.zaldarex.proxy.tcp.http.impl;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

public class HTTPSForwardingPipelineFactory implements ChannelPipelineFactory {

    private final InetSocketAddress proxyAddress;
    private final InetSocketAddress destinationAddress;
    private final String httpsHost;
    private final SSLContext serverContext;
    private final ClientSocketChannelFactory clientSocketChannelFactory;

    public HTTPSForwardingPipelineFactory(InetSocketAddress proxyAddress,
            InetSocketAddress destinationAddress, String httpsHost,
            SSLContext serverContext,
            ClientSocketChannelFactory clientSocketChannelFactory) {
        this.proxyAddress = proxyAddress;
        this.destinationAddress = destinationAddress;
        this.httpsHost = httpsHost;
        this.serverContext = serverContext;
        this.clientSocketChannelFactory = clientSocketChannelFactory;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
    	
        // Create a default pipeline implementation.
        ChannelPipeline channelPipeline = Channels.pipeline();
        
        // SSL handler, should be first on the pipeline
        SSLEngine engine = serverContext.createSSLEngine();
        // Server mode makes this side answer the client's TLS handshake using serverContext's
        // keys, rather than start one.
        engine.setUseClientMode(false);
        // Each pipeline gets its own engine, because an SSLEngine holds the handshake state of a
        // single connection.
        channelPipeline.addLast("ssl", new SslHandler(engine));

        // Decoder
        channelPipeline.addLast("decoder",new HTTPRequestDecoder());

        // Host setter, sets the HTTPS host on the decoded requests
        channelPipeline.addLast("hostsetter",new HTTPHostSetter(httpsHost));

        // The HTTP forwarding implementation
        channelPipeline.addLast("handler", new HTTPForwardingInboundHandler(clientSocketChannelFactory,
        		proxyAddress,destinationAddress));

        // Inbound events pass ssl, decoder, hostsetter, then handler, so each stage works on the
        // previous stage's output.
        return channelPipeline;
    }
}
