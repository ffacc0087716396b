/*
 * Filters data coming back from the destination before it is forwarded to the client. shouldSend
 * locates the first IPIC segment, and if the short at offset 4 within it equals 2, the message is
 * logged and reported to the owning inbound handler through handleResponseReceived. That message
 * is then held back, while every other buffer is passed on, including a null one. The constructor
 * reuses the inbound handler's correlation ID and passes true for a superclass flag.
 */
package com.zaldarex.proxy.tcp.cics.ipic.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.zaldarex.proxy.tcp.impl.AbstractSessionAwareForwardingInboundHandler;
import com.zaldarex.proxy.tcp.impl.ConnectionPropertiesResolver;
import com.zaldarex.proxy.tcp.impl.DisconnectModeType;
import com.zaldarex.proxy.tcp.impl.ForwardingOutboundHandler;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.concurrent.locks.Lock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

public class IPICForwardingOutboundHandler extends ForwardingOutboundHandler {
	
	private static final Logger log = LoggerFactory.getLogger(IPICForwardingOutboundHandler.class);

	/**
	 * Owning inbound handler; it receives the response notifications raised in shouldSend.
	 */
	private final AbstractSessionAwareForwardingInboundHandler inboundHandler;

	public IPICForwardingOutboundHandler(Channel inboundChannel,
			Lock trafficLock, ListenerRegistry listenerRegistry,
			ConnectionPropertiesResolver connectionPropertiesResolver,
			PropertiesExtractor propertiesExtractor, DisconnectModeType disconnectModeType,
			boolean isBaseDestination, AbstractSessionAwareForwardingInboundHandler inboundHandler) {

		// inboundHandler must not be null, because getCorrelationID is called on it before the
		// field is assigned.
		super(inboundChannel, trafficLock, listenerRegistry,
				connectionPropertiesResolver, true, propertiesExtractor, disconnectModeType, isBaseDestination, inboundHandler.getCorrelationID());
		this.inboundHandler = inboundHandler;
	}

	@Override
	protected boolean shouldSend(final ChannelBuffer buffer,
			final ChannelHandlerContext ctx, ConnectionProperties cp) {
		if (buffer == null) {
			return true;
		}

		// A value of -1 means no segment was found, and such a buffer is forwarded unchanged.
		final int segmentLocation = CICSIPICMessageUtils
				.indexOfFirstSegment(buffer);
		// Example: for a segment at index 20, the short read from bytes 24 and 25 is tested, and
		// bytes 28 and 29 are logged.
		if (segmentLocation != -1
				&& buffer.getShort(segmentLocation
						+ 4) == 2) {
			log.log(Level.INFO, "Response message IS02, "
					+ buffer.getByte(segmentLocation + 8)
					+ ", "
					+ buffer.getByte(segmentLocation
							+ 9));
			inboundHandler.handleResponseReceived(cp,
					ctx.getChannel());
			// Returning false keeps this message from being sent on; the inbound handler has
			// already been told about it.
			return false;
		}
		return true;
	}

}
