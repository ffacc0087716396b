/*
 * Relays bytes that arrive from a forwarding destination back to the client-facing inbound channel
 * and reports that traffic to registered listeners. Each reply is handled while trafficLock is
 * held. When per-message routing is on, the reply is first parsed into message properties, and the
 * first reply also raises a connection-established event. If this destination channel closes or
 * fails, the handler logs it. Depending on routing, disconnect mode and which side it talks to, it
 * may also close the inbound channel and tell listeners the connection ended.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.zaldarex.proxy.tcp.ProxyUtils;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.locks.Lock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.NotSslRecordException;

/**
 * Subclasses can override shouldSend, notifyConnectionEstablished and getMessageProperties to
 * change which replies reach the client and what listeners are told.
 */
public class ForwardingOutboundHandler extends SimpleChannelUpstreamHandler implements ConnectionDetails {

	private static final Logger log = LoggerFactory.getLogger(ForwardingOutboundHandler.class);

	protected final Channel inboundChannel;
	
	/**
	 * Held for the whole of each messageReceived, covering property extraction, the first-reply
	 * check, listener notification and the write to inboundChannel.
	 */
	protected final Lock trafficLock;

	protected final ListenerRegistry listenerRegistry;
	
	protected final ConnectionPropertiesResolver connectionPropertiesResolver;
	
	private final boolean perMessageRouting;
	
	/**
	 * True when this handler talks to the base destination rather than a stub. It picks the
	 * wording of the close log, feeds the disconnect-mode decision, and decides whether an error
	 * also closes the inbound channel.
	 */
	private final boolean isBaseDesitation;
	
	private final DisconnectModeType disconnectModeType;
	
	private final String correlationID;
	
	protected final PropertiesExtractor propertiesExtractor;
	
	/**
	 * Makes listeners get the established event only once per handler. It is only read and set
	 * under trafficLock, and only when per-message routing is on.
	 */
	protected boolean seenFirstReply = false;

	public ForwardingOutboundHandler(Channel inboundChannel, Lock trafficLock, 
			ListenerRegistry listenerRegistry, ConnectionPropertiesResolver connectionPropertiesResolver, boolean perMessageRouting, PropertiesExtractor propertiesExtractor, DisconnectModeType disconnectModeType, boolean isBaseDesitation, String correlationID) {
		this.inboundChannel = inboundChannel;
		this.trafficLock = trafficLock;
		this.listenerRegistry = listenerRegistry;
		this.connectionPropertiesResolver = connectionPropertiesResolver;
		this.perMessageRouting = perMessageRouting;
		this.propertiesExtractor = propertiesExtractor;
		this.disconnectModeType = disconnectModeType;
		this.isBaseDesitation = isBaseDesitation;
		this.correlationID = correlationID;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		try {
			ChannelBuffer msg = (ChannelBuffer) e.getMessage();
			ConnectionProperties cp = connectionPropertiesResolver.resolve(e.getChannel());
			
			trafficLock.lock();
			// Without per-message routing, messageProperties stays null and no established event
			// is raised here. With it, a failed extraction also yields null, and that null is
			// still passed to the registry.
			MessageProperties messageProperties = null;
			if (perMessageRouting) {
				messageProperties = getMessageProperties(msg, cp);
				notifyConnectionEstablished(cp, messageProperties);
			}
			if ( (listenerRegistry.hasListenersFor(cp, messageProperties))) {
				// Listeners are given the buffer returned by ProxyUtils.copyReadableDataFrom, not
				// msg itself, which is then written on to the client.
				listenerRegistry.notifyListenersOfTraffic(cp, messageProperties, System.currentTimeMillis(), cp.getBaseDestinationAddress(), cp.getSourceAddress(), ProxyUtils.copyReadableDataFrom(msg));
			}
			// shouldSend returns true in this class, so every reply is relayed unless a subclass
			// overrides it.
			if (shouldSend(msg, ctx, cp)){
				inboundChannel.write(msg);
			} else {
				log.log(Level.INFO, "Discarded response message and sent notification event upstream");
			}
		} finally {
			trafficLock.unlock();
		}
	}

	protected boolean shouldSend(ChannelBuffer msg, ChannelHandlerContext ctx, ConnectionProperties cp) {
		return true;
	}

	protected void notifyConnectionEstablished(ConnectionProperties cp, MessageProperties messageProperties) {
		if (!seenFirstReply){
			listenerRegistry.notifyListenersOfConnectionEstablished(cp, messageProperties, System.currentTimeMillis());
			seenFirstReply = true;
		}
	}

	/**
	 * Any exception from the extractor is logged and turned into null. It therefore never reaches
	 * exceptionCaught, which would close the channel. The false argument is passed to the
	 * extractor unchanged.
	 */
	protected MessageProperties getMessageProperties(ChannelBuffer msg, ConnectionProperties cp) {
		try {
			return propertiesExtractor.extractProperties(msg, false, cp);
		} catch (Exception ex){
			log.log(Level.WARNING, ex, "Unable to extract properties from message");
			return null;
		}
	}
	
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		Channel channel = e.getChannel();
		ConnectionProperties cp = connectionPropertiesResolver.resolve(channel);
		SocketAddress addr = channel.getRemoteAddress();
		// getRemoteAddress can be null when the channel is not connected, and then nothing is
		// logged.
		if (addr != null){
			log.log(Level.INFO, "Channel closed at destination (" + ((isBaseDesitation) ? "server): " : "stub): ") + (addr instanceof InetSocketAddress ? TCPEndpoint.uriString((InetSocketAddress)addr) : addr));
		}
		// Without per-message routing, the client is always disconnected along with this channel.
		// With it, disconnectModeType decides from isBaseDesitation, so a close on one side may
		// leave the client connected.
		if (!perMessageRouting || disconnectModeType.disconnectClient(isBaseDesitation)) {
			ProxyUtils.closeOnFlush(inboundChannel);
			listenerRegistry.cleanupAndNotifyListenersOfConnectionClosed(cp, System.currentTimeMillis());
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Channel channel = e.getChannel();
		ConnectionProperties cp = connectionPropertiesResolver.resolve(channel);
		String cid = "Unknown";
		if (cp != null){
			cid = cp.getCorrelationId();
		}
		// Connection refusals and unresolvable hosts are logged as warnings with only the cause's
		// text. Other errors, apart from the SSL case, are logged with their stack trace.
		if ((e.getCause() instanceof ConnectException) || (e.getCause() instanceof UnresolvedAddressException) ){
			log.log(Level.WARNING, "ForwardingOutboundHandler#exceptionCaught, correlationId: " + cid + ", " + e.getCause().toString() );
		} else if (e.getCause() instanceof NotSslRecordException){
			// do not print the exception
			log.log(Level.WARNING, "ForwardingOutboundHandler#SSLexceptionCaught, correlationId: " + cid + ", invalid SSL data, is the remote endpoint plain text?" );
		} else {
			log.log(Level.ERROR, e.getCause(), "ForwardingOutboundHandler#exceptionCaught, correlationId: " + cid);
		}
		/*
		 *  close this channel, and also the inbound channel when this handler talks to the base destination
		 */
		ProxyUtils.closeOnFlush(e.getChannel());
		// A failure toward a stub closes only this channel and leaves the client connection open.
		if (isBaseDesitation){
			ProxyUtils.closeOnFlush(inboundChannel);
		}
	}

	@Override
	public String getCorrelationID() {
		return correlationID;
	}


	@Override
	public boolean isInbound() {
		return false;
	}
	
	

}
