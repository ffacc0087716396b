/*
 * Runs one port forwarding: it listens on the bind address and gives each accepted connection a
 * pipeline that relays to the destination address. The constructor turns the type string into a
 * ForwardType and chooses the pipeline setup. HTTP and HTTPS get their own pipeline factories. The
 * other supported types configure ForwardingPipelineFactory with protocol-specific framing,
 * message property extraction and, for secured types, inbound and outbound SSL contexts. start
 * binds the server socket and stop closes it.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.Forwarding;
import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.PortForwarder;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.zaldarex.proxy.tcp.cics.ipic.impl.CICSIPICFrameDecoder;
import com.zaldarex.proxy.tcp.cics.ipic.impl.CICSIPICMessagePropertiesExtractor;
import com.zaldarex.proxy.tcp.fix.impl.FIXMessageFrameDecoder;
import com.zaldarex.proxy.tcp.fix.impl.FIXMessagePropertiesExtractor;
import com.zaldarex.proxy.tcp.http.impl.HTTPForwardingPipelineFactory;
import com.zaldarex.proxy.tcp.http.impl.HTTPSForwardingPipelineFactory;
import com.zaldarex.proxy.tcp.imsconnect.impl.IMSConnectMessageFrameDecoder;
import com.zaldarex.proxy.tcp.imsconnect.impl.IMSConnectMessagePropertiesExtractor;
import com.zaldarex.proxy.tcp.kafka.impl.KafkaMessageFrameDecoder;
import com.zaldarex.proxy.tcp.kafka.impl.KafkaMessagePropertiesExtractor;
import com.zaldarex.proxy.tcp.mqtt.impl.MQTTMessageFrameDecoder;
import com.zaldarex.proxy.tcp.mqtt.impl.MQTTMessagePropertiesExtractor;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.List;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.ServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class PortForwarderImpl implements PortForwarder {

	  private static final Logger log = LoggerFactory.getLogger(PortForwarderImpl.class);

	private final InetSocketAddress proxyAddress;
	
	private final InetSocketAddress baseDestinationAddress;
	
	private final String httpHost;
	
	private final ServerBootstrap serverBootstrap;
	
	private final String type;
	
	/**
	 * Set only by a successful start. It stays null when binding failed or start was never called,
	 * and stop checks for that.
	 */
	private Channel serverSocketChannel;
		
	public PortForwarderImpl(ServerSocketChannelFactory serverSocketChannelFactory, ClientSocketChannelFactory clientSocketChannelFactory, 
			Forwarding forwarding, 
			ForwardingRuleRegistry forwardingRuleRegistry,
			ListenerRegistry listenerRegistry,
			String type,
			InboundSSLContextFactory inboundSSLContextFactory,
			OutboundSSLContextFactory outboundSSLContextFactory,
			final List<Forwarding> listOfForwardings) {
		
		this.proxyAddress = forwarding.getBindAddress();
		this.baseDestinationAddress = forwarding.getDestinationAddress();
		this.httpHost = forwarding.getHttpHost();
		this.type = type;

		this.serverBootstrap = new ServerBootstrap(serverSocketChannelFactory);
		final ForwardType forwardType = ForwardType.fromString(type);
		DisconnectModeType mode = DisconnectModeType.fromString(forwarding.getDisconnectMode());
		// HTTP and HTTPS bypass the builder, so the rule registry, listener registry and
		// disconnect mode are not passed to their pipelines.
		if (forwardType == ForwardType.HTTP){
			serverBootstrap.setPipelineFactory(new HTTPForwardingPipelineFactory(clientSocketChannelFactory, proxyAddress, baseDestinationAddress, httpHost));
		} else if (forwardType == ForwardType.HTTPS){
			serverBootstrap.setPipelineFactory(new HTTPSForwardingPipelineFactory(proxyAddress, baseDestinationAddress, httpHost, inboundSSLContextFactory.getInstance(), clientSocketChannelFactory));
		} else {
			ForwardingPipelineFactory.Builder builder = ForwardingPipelineFactory.builder(clientSocketChannelFactory, forwardingRuleRegistry, listenerRegistry, proxyAddress, baseDestinationAddress, forwardType, mode);
			switch (forwardType) {
			// TCPS only adds SSL contexts for both sides. Like TCP it sets no framing decoder and
			// leaves per-message routing at its default of false.
			case TCPS: builder.sslClientContext(outboundSSLContextFactory.getInstance())
							   .sslServerContext(inboundSSLContextFactory.getInstance());
				break;
			case TCP:
				break;
			case FIX:
				// Each lambda creates a new decoder whenever getPipeline asks, so every connection
				// gets its own decoder.
				builder
					.frameDecoderFactory(() -> new FIXMessageFrameDecoder(false))
					.propertiesExtractor(new FIXMessagePropertiesExtractor())
					.perMessageBased(true);
				break;
			// Secured variants set both SSL contexts and then fall through to their plain case for
			// framing and extraction. For example, IPICS ends up with SSL plus the IPIC decoder
			// and extractor.
			case IPICS: builder.sslClientContext(outboundSSLContextFactory.getInstance())
							   .sslServerContext(inboundSSLContextFactory.getInstance());
						// intentional fall-thru
			case IPIC: 
				builder
					.frameDecoderFactory(() -> new CICSIPICFrameDecoder())
					.propertiesExtractor(new CICSIPICMessagePropertiesExtractor())
					.perMessageBased(true);
				break;
			 // IMSS and IMSCONNECTS get SSL and then, like IMS and IMSCONNECT, reach the
			 // IMSCONNECT setup.
			 case IMSS: // intentional fall-thru
			 case IMSCONNECTS: builder.sslClientContext(outboundSSLContextFactory.getInstance())
									   .sslServerContext(inboundSSLContextFactory.getInstance());
							// intentional fall-thru
			 case IMS: // intentional fall-thru
			 case IMSCONNECT: 
				 // One extractor is created per forwarder and shared by the pipeline factory and
				 // every decoder the lambda creates. All connections on this port therefore use
				 // the same extractor object.
				 IMSConnectMessagePropertiesExtractor propertiesExtractor = new IMSConnectMessagePropertiesExtractor();
				 builder
					.frameDecoderFactory(() -> new IMSConnectMessageFrameDecoder(propertiesExtractor))
					.propertiesExtractor(propertiesExtractor)
					.perMessageBased(true);
				break;
			 case MQTTS: builder.sslClientContext(outboundSSLContextFactory.getInstance())
				   .sslServerContext(inboundSSLContextFactory.getInstance());
				// intentional fall-thru
			 case MQTT: 
				 builder
					.frameDecoderFactory(() -> new MQTTMessageFrameDecoder())
					.propertiesExtractor(new MQTTMessagePropertiesExtractor())
					.perMessageBased(true);
				break;
			 case KAFKAS: builder.sslClientContext(outboundSSLContextFactory.getInstance())
				   .sslServerContext(inboundSSLContextFactory.getInstance());
							// intentional fall-thru
			 case KAFKA:
				 // Each Kafka decoder is given the whole forwarding list, captured from the final
				 // constructor parameter.
				 builder
					.frameDecoderFactory(new ForwardingPipelineFactory.FrameDecoderFactory() {

						@Override
						public FrameDecoder getFrameDecoder() {
							return new KafkaMessageFrameDecoder(listOfForwardings);
						}
						
					})
					.propertiesExtractor(new KafkaMessagePropertiesExtractor())
					.perMessageBased(true);
				break;
			// An unsupported type logs an error and throws, so the constructor never completes for
			// it.
			default:
				log.log(Level.ERROR, "MISSING IMPLEMENTATION FOR: " + forwardType);
				throw new RuntimeException("Development incomplete!");
			}
			serverBootstrap.setPipelineFactory(builder.build());
		}
	}
	
	@Override
	public void start() {
		String msg = (this + " STARTING" );
		log.log(Level.INFO, msg);
		// A bind failure is logged rather than thrown, so start returns normally either way and
		// serverSocketChannel then stays null.
		try {
			this.serverSocketChannel = serverBootstrap.bind(proxyAddress);
			msg = (this + " STARTED" );
			log.log(Level.INFO, msg);
		} catch (ChannelException channelException) {
			msg = (this + " failed to bind to proxyAddress" );
			log.log(Level.ERROR, channelException, msg);
		}
	}

	@Override
	public void stop() {
		String msg = (this + " STOPPING" );
		log.log(Level.INFO, msg);
		// Only the listening channel is closed here, and the call blocks until the close
		// completes, ignoring interrupts.
		if (serverSocketChannel != null && serverSocketChannel.isBound()){
			serverSocketChannel.close().awaitUninterruptibly();
		}
		msg = (this + " STOPPED" );
		log.log(Level.INFO, msg);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PortForwarder [proxyAddress=").append(TCPEndpoint.uriString(proxyAddress))
				.append(", baseDestinationAddress=").append(TCPEndpoint.uriString(baseDestinationAddress)).append(", type=").append(type);
		if (httpHost != null){  
			sb.append(", httpHost=").append(httpHost);
		}
		sb.append("]");
		return sb.toString();
	}

	
}
