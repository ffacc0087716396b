package com.zaldarex.proxy.recording;

import com.zaldarex.proxy.tcp.ProxyUtils;

import java.net.URI;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Pipeline of a connection to a recorder: TLS for an https recorder URL (the JVM's default trust),
 * the HTTP client codec, the Host header that HTTP/1.1 servers require on each request, and the
 * handler that discards the recorder's responses.
 */
public class HTTPClientPipelineFactory implements ChannelPipelineFactory {

	private final URI uri;

	public HTTPClientPipelineFactory(URI uri) {
		this.uri = uri;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		if ("https".equalsIgnoreCase(uri.getScheme())) {
			// The host and port give the engine the peer's identity for the handshake. getPort is
			// -1 when the URI has no port.
			SSLEngine engine = SSLContext.getDefault().createSSLEngine(uri.getHost(), uri.getPort());
			pipeline.addLast("ssl", ProxyUtils.newClientSslHandler(engine));
		}
		// The codec sits after the TLS handler, so it sees decrypted bytes.
		pipeline.addLast("codec", new HttpClientCodec());
		pipeline.addLast("host", new SimpleChannelDownstreamHandler() {
			@Override
			public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
				if (e.getMessage() instanceof HttpRequest) {
					HttpHeaders.setHost((HttpRequest) e.getMessage(), uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
				}
				super.writeRequested(ctx, e);
			}
		});
		pipeline.addLast("handler", new HTTPResponseHandler());
		return pipeline;
	}
}
