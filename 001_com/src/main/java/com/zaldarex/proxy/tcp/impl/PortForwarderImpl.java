/*
 * Turns one Forwarding into one listening proxy port. The constructor reads the bind address,
 * destination and HTTP host, then picks a Netty pipeline factory from the type string and installs
 * it on a ServerBootstrap. HTTP and HTTPS each get their own dedicated factory. Every other type
 * goes through a ForwardingPipelineFactory builder, which a switch extends with TLS contexts, a
 * frame decoder and a properties extractor as the type needs. start() binds the bootstrap to the
 * proxy address and keeps the server channel it gets back, and stop() closes that channel.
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
import com.zaldarex.proxy.tcp.mqtt.impl.MQTTMessageFrameDecoder;
import com.zaldarex.proxy.tcp.mqtt.impl.MQTTMessagePropertiesExtractor;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.ServerSocketChannelFactory;

public class PortForwarderImpl implements PortForwarder {

	private static final Logger log = LoggerFactory.getLogger(PortForwarderImpl.class);

	private final InetSocketAddress proxyAddress;
	private final InetSocketAddress baseDestinationAddress;
	private final String httpHost;
	private final ServerBootstrap serverBootstrap;
	/**
	 * Kept as the raw string only so that toString() shows the type exactly as it was configured.
	 */
	private final String type;
	/**
	 * Assigned only by a successful bind in start(). It stays null before that and after a failed
	 * first bind, which stop() checks for.
	 */
	private Channel serverSocketChannel;

	public PortForwarderImpl(ServerSocketChannelFactory serverSocketChannelFactory,
			ClientSocketChannelFactory clientSocketChannelFactory, Forwarding forwarding,
			ForwardingRuleRegistry forwardingRuleRegistry, ListenerRegistry listenerRegistry, String type,
			InboundSSLContextFactory inboundSSLContextFactory, OutboundSSLContextFactory outboundSSLContextFactory) {

		this.proxyAddress = forwarding.getBindAddress();

		this.baseDestinationAddress = forwarding.getDestinationAddress();
		this.httpHost = forwarding.getHttpHost();
		this.type = type;

		this.serverBootstrap = new ServerBootstrap(serverSocketChannelFactory);
		final ForwardType forwardType = ForwardType.fromString(type);
		// Both HTTP branches return before the builder is made, so the switch below never sees
		// these two types.
		if (forwardType == ForwardType.HTTP) {
			serverBootstrap.setPipelineFactory(new HTTPForwardingPipelineFactory(clientSocketChannelFactory,
					proxyAddress, baseDestinationAddress, httpHost));
			return;
		} else if (forwardType == ForwardType.HTTPS) {
			// Unlike the builder path, this factory gets only the inbound TLS context and no
			// client socket factory.
			serverBootstrap.setPipelineFactory(new HTTPSForwardingPipelineFactory(proxyAddress, baseDestinationAddress,
					httpHost, inboundSSLContextFactory.getInstance()));
			return;
		}

		// The builder takes the arguments common to all remaining types. The switch adds the
		// per-type parts before build() is called.
		final ForwardingPipelineFactory.Builder builder = ForwardingPipelineFactory.builder(//
				clientSocketChannelFactory, //
				forwardingRuleRegistry, //
				listenerRegistry, //
				proxyAddress, //
				baseDestinationAddress, //
				forwardType//
		);

		switch (forwardType) {
		case TCP:
			/* None required */
			break;
		case FIX:
			builder.frameDecoder(new FIXMessageFrameDecoder(false))//
					.propertiesExtractor(new FIXMessagePropertiesExtractor())//
					.perMessageBased(true)//
			;
			break;
		// TLS is added on both sides, but with no decoder the traffic is forwarded as a plain byte
		// stream, as for TCP.
		case TCPS:
			builder.sslClientContext(outboundSSLContextFactory.getInstance())
					.sslServerContext(inboundSSLContextFactory.getInstance());
			/* None other required */
			break;
		// There is no break here. The secure case adds client and server TLS contexts, then falls
		// through so MQTT and MQTTS share one decoder and extractor. IMSS/IMSCONNECTS into
		// IMS/IMSCONNECT and IPICS into IPIC follow the same pattern.
		case MQTTS:
			builder.sslClientContext(outboundSSLContextFactory.getInstance())
					.sslServerContext(inboundSSLContextFactory.getInstance());
		case MQTT:
			builder.frameDecoder(new MQTTMessageFrameDecoder()) //
					.propertiesExtractor(new MQTTMessagePropertiesExtractor())//
					.perMessageBased(true)//
			;
			break;
		case IMSS:
		case IMSCONNECTS:
			builder.sslClientContext(outboundSSLContextFactory.getInstance())
					.sslServerContext(inboundSSLContextFactory.getInstance());
		case IMS:
		case IMSCONNECT:
			builder.frameDecoder(new IMSConnectMessageFrameDecoder()) //
					.propertiesExtractor(new IMSConnectMessagePropertiesExtractor())//
					.perMessageBased(true);
			break;
		case IPICS:
			builder.sslClientContext(outboundSSLContextFactory.getInstance())
					.sslServerContext(inboundSSLContextFactory.getInstance());
		case IPIC:
			builder.frameDecoder(new CICSIPICFrameDecoder()) //
					.propertiesExtractor(new CICSIPICMessagePropertiesExtractor())//
					.perMessageBased(true)//
			;
			break;
		// Any type not listed above is logged and then thrown out of the constructor, so no
		// forwarder exists for it.
		default:
			log.log(Level.ERROR, "MISSING IMPLEMENTATION FOR: " + forwardType);
			throw new RuntimeException("Development incomplete!");
		}

		// This runs only after the switch, so the pipeline is built from a builder that already
		// holds every per-type setting.
		serverBootstrap.setPipelineFactory(builder.build());
	}

	@Override
	public void start() {

		String msg = this + " STARTING";
		log.log(Level.INFO, msg);
		try {
			// If the port cannot be bound, ChannelException is caught and only logged. start()
			// then returns normally and the channel field keeps its previous value.
			serverSocketChannel = serverBootstrap.bind(proxyAddress);
			msg = this + " STARTED";
			log.log(Level.INFO, msg);
		} catch (ChannelException channelException) {
			msg = this + " failed to bind to proxyAddress";
			log.log(Level.ERROR, channelException, msg);
		}
	}

	@Override
	public void stop() {

		String msg = this + " STOPPING";
		log.log(Level.INFO, msg);
		// A server channel is bound, never connected
		if (serverSocketChannel != null && serverSocketChannel.isBound()) {
			// awaitUninterruptibly blocks until the close completes, so the port is released
			// before stop() logs STOPPED.
			serverSocketChannel.close().awaitUninterruptibly();
		}
		msg = this + " STOPPED";
		log.log(Level.INFO, msg);
	}

	@Override
	public String toString() {
		// Both addresses are formatted through TCPEndpoint.valueOf rather than
		// InetSocketAddress.toString.
		return "PortForwarder [proxyAddress=" + TCPEndpoint.valueOf(proxyAddress) + ", baseDestinationAddress=" + TCPEndpoint.valueOf(baseDestinationAddress) + ", type=" + type + "]";
	}
}
