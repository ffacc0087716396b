package com.zaldarex.proxy.tcp.kafka.impl.response;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public interface KafkaMetadataResponseModifier {

	/**
	 * apiVersion is a boxed Short here, unlike the coordinator modifier's primitive short.
	 */
	public ChannelBuffer modifyMetadataResponseWithProxyAddress(final ChannelBuffer srcBuffer, final Short apiVersion,
			final String proxyHostName, final Map<Integer, Integer> destinationToProxyportMap);

}
