/*
 * Serves one inbound client connection by forwarding its bytes to one or more outbound connections
 * and offering them to listeners and the observation recorder. In fixed routing, channelOpen asks
 * the rule registry for a single destination using connection properties only, pauses reads,
 * connects, and resumes reads once connected; messageReceived then writes every chunk to that one
 * channel. In per-message routing nothing connects up front: each chunk's properties are
 * extracted, a destination is chosen per chunk, and outbound channels open lazily, one per
 * destination, with bytes buffered until the connect completes. trafficLock serializes
 * messageReceived and is also handed to each outbound handler, while per-channel locks order
 * buffered writes against direct ones. channelClosed closes the outbound side and reports each
 * closed connection to listeners.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.DestinationAddress;
import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.zaldarex.proxy.tcp.ProxyUtils;
import com.zaldarex.proxy.tcp.observation.TCPResource;
import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Proxy inbound handler that is instantiated for each new inbound client connection.
 * 
 * Manages the corresponding outbound connections(s) and handles forwarding of all data and notification of listeners.
 */
public class ForwardingInboundHandler extends SimpleChannelUpstreamHandler implements ConnectionDetails
{

	private static final Logger log = LoggerFactory.getLogger(ForwardingInboundHandler.class);

	protected final PropertiesExtractor propertiesExtractor;
	private final ForwardingRuleRegistry forwardingRuleRegistry;
	protected final ListenerRegistry listenerRegistry;
	private final ObservationRecorder observationRecorder;
	private final ForwardType forwardType;
	protected final DisconnectModeType disconnectModeType;
	/**
	 * Held for the whole of messageReceived and passed to every outbound handler built in
	 * getForwardingOutboundHandler.
	 */
	protected final Lock trafficLock = new ReentrantLock();

	/**
	 * Opens every outbound connection; its pipeline factory is set once in the constructor.
	 */
	private ClientBootstrap cb;
	/**
	 * The single outbound channel in fixed routing; per-message routing keeps its channels in
	 * outboundChannels instead.
	 */
	private Channel outboundChannel = null;
	/**
	 * Set in channelOpen; outbound handlers are built later, at connect time, so they receive the
	 * set value.
	 */
	protected Channel inboundChannel = null;
	/**
	 * Set before each connect, for the outbound handler that the connect's pipeline gets.
	 */
	private boolean connectingToBaseDestination;

	private InetSocketAddress sourceAddress = null;
	private InetSocketAddress destinationAddress = null;
	/**
	 * Taken from the rule context's "Activity Id" in fixed routing only; when present, each chunk
	 * counts as routed.
	 */
	private String activityId = null;
	private final InetSocketAddress proxyAddress;
	private final InetSocketAddress baseDestinationAddress;
	private final boolean perMessageRouting;
	/**
	 * Null until channelOpen; holds source, proxy and base destination, plus the chosen
	 * destination in fixed routing, and is copied for each new outbound channel in per-message
	 * routing.
	 */
	private ConnectionProperties baseConnectionProperties = null;

	// Support for per-message routing if enabled..
	private final Map<InetSocketAddress, Channel> outboundChannels = new HashMap<InetSocketAddress, Channel>();
	/**
	 * These channel-keyed maps compare keys by reference and are filled together when a
	 * destination is first seen; a latch turns true once its channel has connected and its buffer
	 * has been written.
	 */
	private final Map<Channel, AtomicBoolean> outboundChannelLatches = new IdentityHashMap<Channel, AtomicBoolean>();
	private final Map<Channel, Lock> outboundChannelLocks = new IdentityHashMap<Channel, Lock>();
	/**
	 * Bytes waiting for a channel whose connect has not completed, starting with any session setup
	 * and the first chunk.
	 */
	private final Map<Channel, ChannelBuffer> endpointBuffers = new IdentityHashMap<Channel, ChannelBuffer>();
	protected final Map<Channel, ConnectionProperties> propertiesByOutboundChannel = new IdentityHashMap<Channel, ConnectionProperties>();

	/**
	 * @param sslClientContext
	 *            The client ssl context for the outbound comms. If this is unspecified then no client ssl processing
	 *            happens.
	 * @param frameDecoderFactory
	 *            when set, each outbound channel gets its own decoder from it instead of frameDecoder.
	 */
	public ForwardingInboundHandler(ClientSocketChannelFactory clientSocketChannelFactory,
			final PropertiesExtractor propertiesExtractor, ForwardingRuleRegistry forwardingRuleRegistry,
			ListenerRegistry listenerRegistry, InetSocketAddress proxyAddress, InetSocketAddress baseDestinationAddress,
			final FrameDecoder frameDecoder, final ForwardingPipelineFactory.FrameDecoderFactory frameDecoderFactory,
			boolean contentBasedRouting, ForwardType forwardType, DisconnectModeType disconnectModeType,
			final SSLContext sslClientContext)
	{
		this.propertiesExtractor = propertiesExtractor;
		this.forwardingRuleRegistry = forwardingRuleRegistry;
		this.listenerRegistry = listenerRegistry;
		// The listener registry also serves as the observation recorder.
		this.observationRecorder = listenerRegistry;
		this.proxyAddress = proxyAddress;
		this.baseDestinationAddress = baseDestinationAddress;
		this.perMessageRouting = contentBasedRouting;
		this.forwardType = forwardType;
		this.disconnectModeType = disconnectModeType;

		cb = new ClientBootstrap(clientSocketChannelFactory);
		// Every outbound channel gets its own pipeline, with its own sslHandler and decoder when a
		// factory gives one.
		cb.setPipelineFactory(new ChannelPipelineFactory()
		{
			public ChannelPipeline getPipeline() throws Exception
			{
				// A fresh pipeline per connect, with ssl first so it sits nearest the socket, then
				// the framer, then the handler.
				final ChannelPipeline pipeline = Channels.pipeline();
				if (sslClientContext != null)
				{
					// SSL enabled for the outbound/client side comms
					SSLEngine engine = sslClientContext.createSSLEngine();
					// Enables the context's default cipher suites on the engine.
					engine.setEnabledCipherSuites(sslClientContext.getSocketFactory().getDefaultCipherSuites());
					pipeline.addFirst("ssl", ProxyUtils.newClientSslHandler(engine));
				}

				if (frameDecoderFactory != null)
				{
					pipeline.addLast("framer", frameDecoderFactory.getFrameDecoder());
				}
				else if (frameDecoder != null)
				{
					// Without a factory, the same frameDecoder object is added to every outbound
					// pipeline this bootstrap builds.
					pipeline.addLast("framer", frameDecoder);
				}
				// Reads the flag connect() set just before calling the bootstrap, since the
				// pipeline is built during that call.
				pipeline.addLast("handler", getForwardingOutboundHandler(connectingToBaseDestination));
				return pipeline;
			}
		});
	}

	/**
	 * @param isBaseDestination
	 *            <code>true</code> when the outbound channel goes to the base destination, <code>false</code>
	 *            when a stub rule chose it
	 * @return the handler for a new outbound channel
	 */
	protected ForwardingOutboundHandler getForwardingOutboundHandler(boolean isBaseDestination)
	{
		return new ForwardingOutboundHandler(inboundChannel, trafficLock, listenerRegistry, new ConnectionPropertiesResolver()
		{
			public ConnectionProperties resolve(Channel channel)
			{
				// In per-message routing each channel gets the properties stored for it when it
				// was opened, and a lookup before that put gives null; in fixed routing every
				// channel shares baseConnectionProperties.
				return (perMessageRouting ? propertiesByOutboundChannel.get(channel) : baseConnectionProperties);
			}
		}, perMessageRouting, propertiesExtractor, disconnectModeType, isBaseDestination, getCorrelationID());
	}

	private ChannelFuture connect(InetSocketAddress destination)
	{
		// Must be set before cb.connect, which builds the pipeline and so reads this flag; a
		// destination equal to the base address marks the handler as the base one.
		connectingToBaseDestination = destination.equals(baseDestinationAddress);
		return cb.connect(destination);
	}

	/**
	 * Writes what a newly opened outbound channel must be sent ahead of the message that opened it; nothing here.
	 */
	protected void writeSessionSetup(ChannelBuffer endpointBuffer, ChannelBuffer msg)
	{
	}

	@Override
	public void channelOpen(final ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
	{
		// Captured first because every later step, and each outbound handler, uses the inbound
		// channel and client address.
		inboundChannel = e.getChannel();
		sourceAddress = (InetSocketAddress) inboundChannel.getRemoteAddress();

		InetSocketAddress localAddress = ProxyUtils.getLocalWildcardAddressOf(inboundChannel);
		String msg = "Connection opened from sourceAddress: " + sourceAddress + " into: " + localAddress;
		log.log(Level.INFO, msg);

		// The destination starts as the base destination address; fixed routing replaces it below
		// with the rule's result.
		baseConnectionProperties = new ConnectionProperties(sourceAddress, proxyAddress, baseDestinationAddress);

		if (!perMessageRouting)
		{
			// Client reads stay off until the outbound connect succeeds; per-message routing
			// leaves reads on and opens nothing here.
			inboundChannel.setReadable(false);

			// No message exists yet, so rules see connection properties only.
			DestinationAddress destinationAddressWithContext = forwardingRuleRegistry.getDestinationAddress(baseConnectionProperties,
					null);
			destinationAddress = destinationAddressWithContext.getDestination();
			// Null when the chosen rule's context has no activity id.
			activityId = destinationAddressWithContext.getContext().get("Activity Id");

			baseConnectionProperties.setDestinationAddress(destinationAddress);

			if (destinationAddress != null)
			{
				ChannelFuture outboundChannelFuture = connect(destinationAddress);
				// The channel is available from the future at once, before the connect completes.
				outboundChannel = outboundChannelFuture.getChannel();
				outboundChannelFuture.addListener(new ChannelFutureListener()
				{

					public void operationComplete(ChannelFuture future) throws Exception
					{
						// The rule context becomes the log context only for this callback and is
						// cleared at its end.
						log.clearContextData();
						for (Map.Entry<String, String> entry : destinationAddressWithContext.getContext().entrySet())
						{
							log.putContextData(entry.getKey(), entry.getValue());
						}
						if (future.isSuccess())
						{
							log.log(Level.INFO, "Outbound connection created to: " + destinationAddress);

							listenerRegistry.notifyListenersOfConnectionEstablished(baseConnectionProperties, null, System.currentTimeMillis());

							// Client data starts flowing only now, once the outbound channel is
							// ready to take it.
							inboundChannel.setReadable(true);
						}
						else
						{
							// Close the connection if the connection attempt has failed.
							log.log(Level.WARNING, "Outbound connection failed to connect to: " + destinationAddress);

							// Closing the inbound side leads to channelClosed, which closes the
							// outbound channel and notifies listeners.
							inboundChannel.close();
						}
						log.clearContextData();
					}
				});
			}
			else
			{
				msg = "Unable to determine destinations address.";
				log.clearContextData();
				for (Map.Entry<String, String> entry : destinationAddressWithContext.getContext().entrySet())
				{
					log.putContextData(entry.getKey(), entry.getValue());
				}
				log.log(Level.ERROR, msg);
				log.clearContextData();
				// With no destination the client connection is closed at once.
				inboundChannel.close();
			}
		}
	}

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception
	{

		ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		try
		{
			// Held for the whole method, so routing decisions, map updates and writes for this
			// client happen one chunk at a time.
			trafficLock.lock();
			if (observationRecorder.getObservationLevel() >= ObservationRecorder.LEVEL_STATISTICS)
			{
				observationRecorder.incrementRequestCount();
			}

			if (perMessageRouting)
			{
				MessageProperties props = null;
				try
				{
					props = propertiesExtractor.extractProperties(msg, true, baseConnectionProperties);
				}
				catch (Exception ex)
				{
					log.log(Level.WARNING, ex, "Unable to extract properties from message");
					// Extraction failure does not drop the chunk; it is routed with empty message
					// properties.
					props = emptyMessageProperties();
				}
				final MessageProperties messageProperties = props;
				// Rules see the base connection properties together with this chunk's properties.
				DestinationAddress thisDestinationAddressWithContext = forwardingRuleRegistry.getDestinationAddress(baseConnectionProperties,
						messageProperties);
				int obsLevel = observationRecorder.getObservationLevel();
				if (obsLevel >= ObservationRecorder.LEVEL_RESOURCES)
				{
					// Resources are recorded against the base destination, not the destination the
					// rule chose.
					observationRecorder.addObservedResource(new TCPResource(baseDestinationAddress.getHostString(), baseDestinationAddress
							.getPort(), forwardType, messageProperties));
				}

				if (obsLevel >= ObservationRecorder.LEVEL_STATISTICS)
				{
					// A chunk counts as routed only when the rule context includes an activity id.
					if (thisDestinationAddressWithContext.getContext().containsKey("Activity Id"))
					{
						observationRecorder.incrementRoutingCount();
					}
				}

				final InetSocketAddress thisDestinationAddress = thisDestinationAddressWithContext.getDestination();
				// With no destination the chunk is neither written nor buffered, and the
				// connection stays open.
				if (thisDestinationAddress != null)
				{

					if (outboundChannels.containsKey(thisDestinationAddress))
					{
						final Channel out = outboundChannels.get(thisDestinationAddress);
						final ConnectionProperties cp = propertiesByOutboundChannel.get(out);
						// The per-channel lock keeps this check and the write or buffer append
						// from interleaving with the connect callback's flush.
						outboundChannelLocks.get(out).lock();
						try
						{
							// A true latch means the buffer has already been written, so this
							// chunk goes straight out after it.
							if (outboundChannelLatches.get(out).get())
							{
								if (listenerRegistry.hasListenersFor(cp, messageProperties))
								{
									long timestamp = System.currentTimeMillis();
									listenerRegistry.notifyListenersOfTraffic(cp, messageProperties, timestamp, sourceAddress,
											thisDestinationAddress, ProxyUtils.copyReadableDataFrom(msg));
								}
								out.write(msg);
							}
							else
							{
								// Outbound connection not ready yet, so buffer the data until it is
								endpointBuffers.get(out).writeBytes(msg);
							}
						}
						finally
						{
							outboundChannelLocks.get(out).unlock();
						}
					}
					else
					{
						// First chunk for this destination: client reads pause until the connect
						// completes, so nothing more is read while the channel is half set up.
						inboundChannel.setReadable(false);

						// Each destination gets its own copy of the base properties, carrying its
						// own destination.
						final ConnectionProperties thisConnectionProperties = new ConnectionProperties(baseConnectionProperties);
						thisConnectionProperties.setDestinationAddress(thisDestinationAddress);
						ChannelFuture outboundChannelFuture = connect(thisDestinationAddress);
						final Channel out = outboundChannelFuture.getChannel();

						// The maps are filled before the listener is added, so the callback, even
						// if it runs at once, finds its entries.
						outboundChannels.put(thisDestinationAddress, out);
						outboundChannelLatches.put(out, new AtomicBoolean(false));
						outboundChannelLocks.put(out, new ReentrantLock());
						propertiesByOutboundChannel.put(out, thisConnectionProperties);

						final ChannelBuffer endpointBuffer = ChannelBuffers.dynamicBuffer();
						// Setup goes into the buffer ahead of the triggering chunk; with a 20-byte
						// setup and a 100-byte chunk the buffer holds 120 bytes, setup first.
						writeSessionSetup(endpointBuffer, msg);
						// Copying advances msg's reader index to its end, so msg is used up here.
						endpointBuffer.writeBytes(msg);
						endpointBuffers.put(out, endpointBuffer);
						outboundChannelFuture.addListener(new ChannelFutureListener()
						{

							public void operationComplete(ChannelFuture future) throws Exception
							{
								log.clearContextData();
								for (Map.Entry<String, String> entry : thisDestinationAddressWithContext.getContext().entrySet())
								{
									log.putContextData(entry.getKey(), entry.getValue());
								}
								if (future.isSuccess())
								{
									log.log(Level.INFO, "Outbound connection created (via messageReceived) to: " + thisDestinationAddress);

									listenerRegistry.notifyListenersOfConnectionEstablished(thisConnectionProperties, messageProperties,
											System.currentTimeMillis());
									// Under the channel lock the buffered bytes are written and
									// only then is the latch set, so a chunk waiting on this lock
									// sees the latch true and is written after the buffered bytes.
									outboundChannelLocks.get(out).lock();
									try
									{

										// if there is some data accumulated on this endPoints buffer then send
										ChannelBuffer endpointBuffer = endpointBuffers.get(out);
										if (thisDestinationAddress != null)
										{
											if (listenerRegistry.hasListenersFor(thisConnectionProperties, messageProperties))
											{
												long timestamp = System.currentTimeMillis();
												listenerRegistry.notifyListenersOfTraffic(thisConnectionProperties, messageProperties,
														timestamp, sourceAddress, thisDestinationAddress,
														ProxyUtils.copyReadableDataFrom(endpointBuffer));
											}
										}
										out.write(endpointBuffer);
										outboundChannelLatches.get(out).set(true);
									}
									finally
									{
										outboundChannelLocks.get(out).unlock();
										// Reads resume even if notifying listeners throws, since
										// this is in the finally block.
										inboundChannel.setReadable(true);
									}
								}
								else
								{
									// Close the connection if the connection attempt has failed.
									log.log(Level.WARNING, "Outbound connection failed to connect to: " + thisDestinationAddress);

									// A failed connect closes the whole client connection, and
									// through channelClosed any outbound channels already open for
									// other destinations.
									inboundChannel.close();
								}
								log.clearContextData();
							}
						});
					}
				}
			}
			else
			{
				// Fixed routing: the resource carries no message properties, since none are
				// extracted.
				int obsLevel = observationRecorder.getObservationLevel();
				if (obsLevel >= ObservationRecorder.LEVEL_RESOURCES)
				{
					observationRecorder.addObservedResource(new TCPResource(baseDestinationAddress.getHostString(), baseDestinationAddress
							.getPort(), forwardType));
				}
				if (obsLevel >= ObservationRecorder.LEVEL_STATISTICS)
				{
					if (activityId != null)
					{
						observationRecorder.incrementRoutingCount();
					}
				}
				if (destinationAddress != null)
				{

					// Listeners receive a copy, so the write below still sends the full chunk.
					if (listenerRegistry.hasListenersFor(baseConnectionProperties, null))
					{
						long timestamp = System.currentTimeMillis();
						listenerRegistry.notifyListenersOfTraffic(baseConnectionProperties, null, timestamp, sourceAddress,
								destinationAddress, ProxyUtils.copyReadableDataFrom(msg));
					}
				}
				// In fixed routing this is reached only once reads are enabled after a successful
				// connect; if no destination was found, the inbound channel was closed instead.
				outboundChannel.write(msg);

			}
		}
		catch (Exception ex)
		{
			// A failure drops only this chunk; the connection stays open.
			log.log(Level.ERROR, ex, "Unable to forward on message to target destination");
		}
		finally
		{
			// Released on every path, including after the catch.
			trafficLock.unlock();
		}
	}

	@Override
	public void channelClosed(final ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
	{
		log.log(Level.INFO, "Channel closed at source: " + sourceAddress);

		if (perMessageRouting)
		{
			// Each outbound channel is closed once pending writes flush, and listeners hear of
			// each one whose properties were stored.
			for (Channel channel : outboundChannels.values())
			{
				ProxyUtils.closeOnFlush(channel);
				ConnectionProperties cp = propertiesByOutboundChannel.get(channel);
				if (cp != null)
				{
					listenerRegistry.cleanupAndNotifyListenersOfConnectionClosed(cp, System.currentTimeMillis());
				}
			}
		}
		else
		{
			ProxyUtils.closeOnFlush(outboundChannel);
			listenerRegistry.cleanupAndNotifyListenersOfConnectionClosed(baseConnectionProperties, System.currentTimeMillis());
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception
	{
		// Only this one IOException message, matched exactly, goes unlogged; every exception still
		// closes the client connection after a flush.
		if (!((e.getCause() instanceof IOException) && "An existing connection was forcibly closed by the remote host."
				.equals(e.getCause().getMessage())))
		{
			// Null when the exception comes before channelOpen has set the properties.
			if (baseConnectionProperties == null)
			{
				log.log(Level.ERROR, e.getCause(), "ForwardingInboundHandler#exceptionCaught");
			}
			else
			{
				log.log(Level.ERROR, e.getCause(), "ForwardingInboundHandler#exceptionCaught, correlationId: "
						+ baseConnectionProperties.getCorrelationId());
			}
		}
		ProxyUtils.closeOnFlush(inboundChannel);
	}

	@Override
	public String getCorrelationID()
	{
		// Valid only after channelOpen; before that baseConnectionProperties is null and this
		// throws a NullPointerException.
		return baseConnectionProperties.getCorrelationId();
	}

	@Override
	public boolean isInbound()
	{
		return true;
	}

	private MessageProperties emptyMessageProperties()
	{
		// Used when extraction fails, so rules and listeners see a message with no properties.
		Map<String, String> emptyMap = Collections.emptyMap();
		return new MessageProperties(emptyMap);
	}

}
