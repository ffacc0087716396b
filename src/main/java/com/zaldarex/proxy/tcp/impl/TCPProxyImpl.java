/*
 * Runs a TCP proxy. start first tears down any earlier run. It then loads the registration
 * settings and builds a listener registry and a forwarding-rule registry. Next it creates and
 * starts one port forwarder per bind address, and finally starts a server poller that calls back
 * into this object. All forwarders share one cached thread pool through Netty NIO channel
 * factories, and a fair read-write lock guards the map of forwarders. Configuration changes go to
 * both registries, so start must have created them before changed is called.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.https.CertificateSupport;
import com.zaldarex.proxy.tcp.Forwarding;
import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.PortForwarder;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.zaldarex.proxy.tcp.TCPProxy;
import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.util.ProxyConfigurationChangeHandler;
import com.zaldarex.vie.comms.proxy.util.ProxyRegistrationException;
import com.zaldarex.vie.comms.proxy.util.RegistrationDetails;
import com.zaldarex.vie.comms.proxy.util.ServerPoller;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.ServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class TCPProxyImpl implements TCPProxy, ProxyConfigurationChangeHandler, ServerPoller.ServerRegistrationCallback {
	private static final Logger log = LoggerFactory.getLogger(TCPProxyImpl.class.getName());
	private final TCPProxyRegistrationFactoryImpl registrationFactory;
	private final CertificateSupport cs;
	private ForwardingRuleRegistry forwardingRuleRegistry;
	private ListenerRegistry listenerRegistry;
	private ServerPoller serverPoller;
	private ServerLogger remoteLogger;
	/**
	 * One forwarder per local bind address. It is only read or changed while holding
	 * forwardersReadWriteLock.
	 */
	private final Map<InetSocketAddress, PortForwarder> portForwardersByLocalAddress = new HashMap<InetSocketAddress, PortForwarder>();
	private final ReadWriteLock forwardersReadWriteLock;
	private ServerSocketChannelFactory serverChannelFactory;
	private ClientSocketChannelFactory clientChannelFactory;
	// Single shared pool of executors that will do all the work inside the TCP
	// Proxy
	private final ExecutorService execService = Executors.newCachedThreadPool(r -> {
        Thread nt = new Thread(r);
        // Threads from the pool send uncaught exceptions to the proxy logger at error level, so a
        // failing Netty task is recorded there.
        nt.setUncaughtExceptionHandler((t, e) -> log.log(Level.ERROR, e, e.getMessage()));
        return nt;
    });

	public TCPProxyImpl(String registrationConfigurationLocation, int httpsProxyPlainCommsPort, CertificateSupport cs) {
		log.log(Level.INFO, "Proxy created, registration configuration location: %s", registrationConfigurationLocation);
		this.registrationFactory = new TCPProxyRegistrationFactoryImpl(registrationConfigurationLocation, httpsProxyPlainCommsPort);
		this.cs = cs;
		// A fair lock hands out access roughly in arrival order, so the write lock taken in
		// cleanup is not held off by a steady stream of readers.
		this.forwardersReadWriteLock = new ReentrantReadWriteLock(true);
	}

	@Override
	public void start() {
		log.log(Level.INFO,"TCPProxy starting");
		// Running cleanup first means a second start stops the earlier forwarders and channel
		// factories before building new ones.
		cleanup();
		try {
			String host = InetAddress.getLocalHost().getHostName();
			registrationFactory.init();
			remoteLogger = registrationFactory.getServerLogger();
			remoteLogger.debug("TCPProxy starting");
			ServerPoller newServerPoller = new ServerPoller(registrationFactory, this, registrationFactory.getSecurityToken());
			listenerRegistry = new ListenerRegistryImpl(host, remoteLogger, newServerPoller.getObservationRecorder());
			forwardingRuleRegistry = new ForwardingRuleRegistryImpl(remoteLogger);

			// The registries and remoteLogger must be assigned before this call, because every
			// PortForwarderImpl receives both registries and duplicate warnings go to
			// remoteLogger.
			createInitialPortForwarders(registrationFactory);
			startAllPortForwarders();
			startServerPoller(newServerPoller);
		} catch (UnknownHostException exception) {
			log.log(Level.ERROR,exception,"Failed to get proxy host");
		} catch (ProxyRegistrationException exception) {
			log.log(Level.ERROR,exception,"Initialisation of ProxyRegistrationFactory failed");
		}
	}

	private void startServerPoller(ServerPoller newServerPoller) {
		// Stopping the earlier poller before replacing it keeps at most one poller running for
		// this proxy.
		if(serverPoller != null){
			serverPoller.stop();
			serverPoller = null;
		}
		this.serverPoller = newServerPoller;
		serverPoller.addRegistrationCallback(this);
		serverPoller.start();
	}

	private void startAllPortForwarders() {
		// Read lock is sufficient to iterate over the map and start all the
		// stopped port forwarders
		forwardersReadWriteLock.readLock().lock();
		try {
			final Set<InetSocketAddress> localAddresses = portForwardersByLocalAddress.keySet();
			log.log(Level.INFO,"Proxy starting: %s port forwarders",localAddresses.size());
			for (Iterator<InetSocketAddress> iterator = localAddresses.iterator(); iterator.hasNext();) {
				final InetSocketAddress localAddress = iterator.next();
				// Every value was put as a new PortForwarderImpl, so get never returns null here.
				portForwardersByLocalAddress.get(localAddress).start();
			}
		} finally {
			forwardersReadWriteLock.readLock().unlock();
		}
	}

	private void createInitialPortForwarders(final TCPProxyRegistrationFactoryImpl registrationFactory) {
		// Create SSLContexts once, reuse them for all PortForwarders
		final InboundSSLContextFactory inboundSSLContextFactory = new InboundSSLContextFactory(cs);
		final OutboundSSLContextFactory outboundSSLContextFactory = new OutboundSSLContextFactory(registrationFactory);

		// The same pool serves as both boss and worker executor for both factories. New factories
		// are built on each start because cleanup shuts the old ones down.
		clientChannelFactory = new NioClientSocketChannelFactory(execService, execService);
		serverChannelFactory = new NioServerSocketChannelFactory(execService, execService);

		forwardersReadWriteLock.writeLock().lock();
		try {
			final List<Forwarding> startingForwardings = registrationFactory.getForwardings();
			for (Forwarding forwarding : startingForwardings) {
				// Example: if two forwardings both bind to the same address, the second put
				// replaces the first. The first forwarder is dropped without ever being started,
				// and only the last rule runs.
				if (portForwardersByLocalAddress.containsKey(forwarding.getBindAddress())) {
					String msg = "Multiple port forwarders declared for same local bind address: " + TCPEndpoint.uriString(forwarding.getBindAddress()) + ", only one will be running (with last forwarding rule)";
					log.log(Level.WARNING,msg);
	          		remoteLogger.warn(msg);
				}
				PortForwarder portForwarder = new PortForwarderImpl(serverChannelFactory, clientChannelFactory, forwarding,
						forwardingRuleRegistry, listenerRegistry, forwarding.getType(), inboundSSLContextFactory, outboundSSLContextFactory, startingForwardings);
				portForwardersByLocalAddress.put(forwarding.getBindAddress(), portForwarder);
			}
		} finally {
			forwardersReadWriteLock.writeLock().unlock();
		}
	}

	@Override
	public void stop() {
		log.log(Level.INFO,"TCP Proxy stopping");
		// remoteLogger is null when no start got as far as the registration
		if (remoteLogger != null) {
			remoteLogger.debug("TCP Proxy stopping");
		}
		cleanup();
		// The poller is stopped only after cleanup has detached this instance from it.
		if (serverPoller != null) {
			serverPoller.stop();
		}
	}

	private void cleanup() {
		// Need write lock as we're changing the contents of the map
		forwardersReadWriteLock.writeLock().lock();
		try {
			final Set<InetSocketAddress> localAddresses = portForwardersByLocalAddress.keySet();
			log.log(Level.INFO,"Proxy cleaning up: " + localAddresses.size() + " existing port forwarders"); //$NON-NLS-1$ //$NON-NLS-2$
			if(serverPoller != null){
				// This detaches this object from the current poller, so that poller makes no more
				// registration callbacks to it.
				serverPoller.removeRegistrationCallback(this);
			}
			for (InetSocketAddress localAddress : localAddresses) {
				portForwardersByLocalAddress.get(localAddress).stop();
			}
			// The loop above must finish before clearing, because localAddresses is a live view of
			// the map's keys. An empty map lets the next start refill it.
			portForwardersByLocalAddress.clear();
			// The boss thread releases a closed listener only when it wakes; shutting it down does
			// that, and leaves the shared executor running. The client factory's boss and workers
			// are shut down too; start builds new factories.
			if (serverChannelFactory != null) {
				serverChannelFactory.shutdown();
			}
			if (clientChannelFactory != null) {
				clientChannelFactory.shutdown();
			}
		} finally {
			forwardersReadWriteLock.writeLock().unlock();
		}

	}

	@Override
	public void changed(Proxy.Configuration configuration) {
		// The full configuration is logged only at debug level; otherwise just its timestamp is
		// logged.
		if(log.isDebugEnabled()){
			log.log(Level.DEBUG,"TCP proxy received new configuration: " + configuration);
		} else {
			log.log(Level.INFO,"TCP proxy received new configuration with timestamp " + configuration.getLastUpdated());
		}
		// This throws NullPointerException if start never reached the point where the registries
		// are built.
		listenerRegistry.updateRecorders(configuration);
		forwardingRuleRegistry.updateForwardingRules(configuration);
	}

	@Override
	public void registered(RegistrationDetails details) {
		// These calls go through static LoggerFactory setters, so the UUID and URL apply beyond
		// this instance.
		LoggerFactory.setUUID(details.getUUID());
		LoggerFactory.setRTCPUrl(details.getRTCPUrl());
	}
}
