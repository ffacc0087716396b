package com.zaldarex.proxy.tcp.http.impl;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Sets the Host header of each decoded request to the forward's destination, so the HTTP proxy
 * sends the request there; body chunks pass unchanged.
 */
public class HTTPHostSetter extends SimpleChannelUpstreamHandler {

	private final String httpHost;

	public HTTPHostSetter(String httpHost) {
		this.httpHost = httpHost;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// Only the request head carries headers; body chunks are not HttpRequest and go through
		// unchanged.
		if (e.getMessage() instanceof HttpRequest) {
			HttpHeaders.setHost((HttpRequest) e.getMessage(), httpHost);
		}
		// The message is always passed on, whether or not it was changed.
		super.messageReceived(ctx, e);
	}
}
