package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.zaldarex.proxy.tcp.impl.ForwardingPipelineFactory.FrameDecoderFactory;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * Per-message forwarding for protocols whose client sets up a session before sending its messages.
 * 
 * The client's setup request is routed like any message, and replayed ahead of the first message to each destination
 * opened later, so that every destination sees a whole session. The destinations' setup responses are held back by
 * their outbound handlers, which report them here; the client is answered once, with a response generated from its
 * request, when the first of them arrives.
 */
public abstract class AbstractSessionAwareForwardingInboundHandler extends ForwardingInboundHandler
{

	private static final Logger log = LoggerFactory.getLogger(AbstractSessionAwareForwardingInboundHandler.class);

	/**
	 * The client's last setup request and whether the client has been answered for it; guarded by the traffic lock.
	 */
	private ChannelBuffer connectionSetupRequest = null;
	/**
	 * Reset by each new setup request, so a renewed setup gets its own answer.
	 */
	private boolean connectionSetupAnswered = false;

	public AbstractSessionAwareForwardingInboundHandler(ClientSocketChannelFactory clientSocketChannelFactory,
			PropertiesExtractor propertiesExtractor, ForwardingRuleRegistry forwardingRuleRegistry, ListenerRegistry listenerRegistry,
			InetSocketAddress proxyAddress, InetSocketAddress baseDestinationAddress, FrameDecoderFactory frameDecoderFactory,
			ForwardType forwardType, DisconnectModeType disconnectModeType, SSLContext sslClientContext)
	{
		super(clientSocketChannelFactory, propertiesExtractor, forwardingRuleRegistry, listenerRegistry, proxyAddress,
				baseDestinationAddress, null, frameDecoderFactory, true, forwardType, disconnectModeType, sslClientContext);
	}

	/**
	 * @return whether the framed message is the client's session setup request
	 */
	protected abstract boolean isConnectionSetupRequestMessage(ChannelBuffer buffer);

	/**
	 * @return the response to the given session setup request
	 */
	protected abstract ChannelBuffer generateResponseConnectionMessage(ChannelBuffer requestMessageBuffer);

	/**
	 * The outbound handler must hold back the destination's setup response and report it through
	 * {@link #handleResponseReceived(ConnectionProperties, Channel)}.
	 */
	@Override
	protected abstract ForwardingOutboundHandler getForwardingOutboundHandler(boolean isBaseDestination);

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		// The request is stored first and then forwarded like any other message.
		if (isConnectionSetupRequestMessage(msg))
		{
			trafficLock.lock();
			try
			{
				// copy() takes the readable bytes with their own indexes, so reading msg while it
				// is forwarded does not change the stored request.
				connectionSetupRequest = msg.copy();
				connectionSetupAnswered = false;
			}
			finally
			{
				trafficLock.unlock();
			}
		}
		super.messageReceived(ctx, e);
	}

	@Override
	protected void writeSessionSetup(ChannelBuffer endpointBuffer, ChannelBuffer msg)
	{
		// A setup request is not prefixed with the stored one, so the request is not sent twice in
		// a row.
		if (connectionSetupRequest != null && !isConnectionSetupRequestMessage(msg))
		{
			// This form of writeBytes leaves the stored request's reader index unchanged, so it
			// can be replayed to any number of destinations.
			endpointBuffer.writeBytes(connectionSetupRequest, connectionSetupRequest.readerIndex(),
					connectionSetupRequest.readableBytes());
		}
	}

	/**
	 * Called, under the traffic lock, by an outbound handler that held back a destination's setup response.
	 */
	public void handleResponseReceived(ConnectionProperties connectionProperties, Channel outboundChannel)
	{
		// Only the first held-back response after a request answers the client; responses from
		// other destinations after that are dropped.
		if (connectionSetupRequest != null && !connectionSetupAnswered)
		{
			connectionSetupAnswered = true;
			log.log(Level.INFO, "Session set up with " + outboundChannel.getRemoteAddress() + ", answering the client");
			// The reply is generated from the client's own request, not copied from the
			// destination's response.
			inboundChannel.write(generateResponseConnectionMessage(connectionSetupRequest));
		}
	}
}
