package com.zaldarex.proxy.recording;

import java.net.URI;
import java.util.Arrays;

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
import org.jboss.netty.handler.ssl.SslHandler;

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
			SSLEngine engine = SSLContext.getDefault().createSSLEngine(uri.getHost(), uri.getPort());
			engine.setUseClientMode(true);
			// Netty 3's SslHandler drops records of a TLS 1.3 client handshake, so keep to TLS 1.2 and below.
			engine.setEnabledProtocols(Arrays.stream(engine.getEnabledProtocols()).filter(p -> !"TLSv1.3".equals(p)).toArray(String[]::new));
			SslHandler sslHandler = new SslHandler(engine);
			sslHandler.setIssueHandshake(true);
			pipeline.addLast("ssl", sslHandler);
		}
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
