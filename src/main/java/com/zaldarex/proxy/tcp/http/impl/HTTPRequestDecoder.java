package com.zaldarex.proxy.tcp.http.impl;

import org.jboss.netty.handler.codec.http.HttpRequestDecoder;

/**
 * Decodes the client's bytes into HTTP requests (and the chunks of long or chunked bodies), in the
 * form the outbound HttpRequestEncoder writes them on to the HTTP proxy.
 */
public class HTTPRequestDecoder extends HttpRequestDecoder {
}
