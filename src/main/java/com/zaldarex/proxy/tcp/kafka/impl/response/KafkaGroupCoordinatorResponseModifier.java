/*
 * Contract for rewriting a group coordinator response buffer; the factory picks an implementation
 * by API version, each substituting proxy host and port.
 */
package com.zaldarex.proxy.tcp.kafka.impl.response;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public interface KafkaGroupCoordinatorResponseModifier {

	public ChannelBuffer modifyGroupCoordinatorResponseWithProxyAddress(final ChannelBuffer srcBuffer, final short apiVersion,
			final String proxyHostName, final Map<Integer, Integer> destinationToProxyportMap);

}
