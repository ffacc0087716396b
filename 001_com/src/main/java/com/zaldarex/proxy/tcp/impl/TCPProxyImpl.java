/*
 * Runs the whole TCP proxy. start() loads the registration settings, builds the shared registries,
 * creates one PortForwarderImpl per configured Forwarding keyed by local bind address, starts
 * them, and then starts a ServerPoller that reports back through this object. The poller's
 * changed() calls push new configuration into the listener and forwarding-rule registries that the
 * forwarders already hold, so forwarders are not rebuilt. registered() hands identity details to
 * the logging layer. The forwarder map is guarded by a fair read-write lock: creation and cleanup
 * take the write lock, and starting all forwarders takes the read lock. cleanup() runs at the
 * beginning of both start() and stop(), so a restart first tears down every forwarder and both
 * channel factories.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.https.CertificateSupport;
import com.zaldarex.proxy.tcp.Forwarding;
import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.PortForwarder;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class TCPProxyImpl implements TCPProxy, ProxyConfigurationChangeHandler, ServerPoller.ServerRegistrationCallback {
	
	private static final Logger log = LoggerFactory.getLogger(TCPProxyImpl.class.getName());

	/**
	 * Kept across restarts. init() is called again on each start() to reload settings.
	 */
	private final TCPProxyRegistrationFactoryImpl registrationFactory;
	private final CertificateSupport cs;
	private ForwardingRuleRegistry forwardingRuleRegistry;
	private ListenerRegistry listenerRegistry;
	private ServerPoller serverPoller;
	private ServerLogger remoteLogger;
	private ClientSocketChannelFactory clientSocketChannelFactory;
	private NioServerSocketChannelFactory serverChannelFactory;

	/**
	 * Holds one forwarder per local address. HashMap is not thread-safe, so every access goes
	 * through forwardersReadWriteLock.
	 */
	private final Map<InetSocketAddress, PortForwarder> portForwardersByLocalAddress = new HashMap<InetSocketAddress, PortForwarder>();
	private final ReadWriteLock forwardersReadWriteLock;

	public TCPProxyImpl(final String registrationConfigurationLocation, final int httpsProxyPlainCommsPort, final CertificateSupport cs) {

		log.log(Level.INFO, "Proxy created, registration configuration location: %s", registrationConfigurationLocation);
		registrationFactory = new TCPProxyRegistrationFactoryImpl(registrationConfigurationLocation, httpsProxyPlainCommsPort);
		this.cs = cs;
		// The lock is fair: waiting threads get it roughly in arrival order, so a pending cleanup
		// is not starved by readers.
		forwardersReadWriteLock = new ReentrantReadWriteLock(true);
	}
	
	@Override
	public void start() {

		log.log(Level.INFO, "TCPProxy starting");

		// This comes first so that ports bound by an earlier start() are closed before the new
		// forwarders try to bind the same addresses.
		cleanup();
		try {

			// If the host name lookup fails, start() ends here after cleanup, leaving no
			// forwarders and no new poller.
			String host = InetAddress.getLocalHost().getHostName();
			registrationFactory.init();
			remoteLogger = registrationFactory.getServerLogger();
			remoteLogger.debug("TCPProxy starting");

			ServerPoller newServerPoller = new ServerPoller(registrationFactory, this, registrationFactory.getSecurityToken());

			// Order matters. Both registries must exist before createInitialPortForwarders,
			// because each forwarder's pipeline receives these references. remoteLogger must also
			// be set, because the duplicate-address warning uses it.
			listenerRegistry = new ListenerRegistryImpl(host, remoteLogger, newServerPoller.getObservationRecorder());
			forwardingRuleRegistry = new ForwardingRuleRegistryImpl(remoteLogger);
			
			createInitialPortForwarders(registrationFactory);
			startAllPortForwarders();
			// The poller starts last, after every forwarder has attempted its bind.
			startServerPoller(newServerPoller);
		} catch (UnknownHostException exception) {
			log.log(Level.ERROR, exception, "Failed to get proxy host");
		} catch (ProxyRegistrationException exception) {
			log.log(Level.ERROR, exception, "Initialisation of ProxyRegistrationFactory failed");
		}
	}

	private void startServerPoller(final ServerPoller newServerPoller) throws ProxyRegistrationException {

		// Any earlier poller is stopped before being replaced, so only one poller runs at a time.
		if (serverPoller != null) {
			serverPoller.stop();
			serverPoller = null;
		}

		serverPoller = newServerPoller;
		serverPoller.addRegistrationCallback(this);
		serverPoller.start();
	}

	private void startAllPortForwarders() {

		forwardersReadWriteLock.readLock().lock();
		try {
			// Each start() only binds. A bind failure is logged inside the forwarder, and the loop
			// continues with the remaining addresses.
			Set<InetSocketAddress> localAddresses = portForwardersByLocalAddress.keySet();
			
			log.log(Level.INFO, "Proxy starting: %s port forwarders", localAddresses.size());
			
			for (InetSocketAddress localAddress : localAddresses) {
				portForwardersByLocalAddress.get(localAddress).start();
			}
		} finally {
			forwardersReadWriteLock.readLock().unlock();
		}
	}
	
	private void createInitialPortForwarders(final TCPProxyRegistrationFactoryImpl registrationFactory) {

		// OutboundSSLContextFactory builds its context only on the first getInstance(), which only
		// the TLS types call. Plain forwarders therefore never need the keystore.
		InboundSSLContextFactory inboundSSLContextFactory = new InboundSSLContextFactory(cs);
		
		OutboundSSLContextFactory outboundSSLContextFactory = new OutboundSSLContextFactory(registrationFactory);
		
		// Fresh factories are created on every start() because cleanup() released the thread pools
		// of the previous ones.
		clientSocketChannelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
		
		serverChannelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
		
		forwardersReadWriteLock.writeLock().lock();
		try {
			List<Forwarding> startingForwardings = registrationFactory.getForwardings();

			for (final Forwarding forwarding : startingForwardings) {
				if (portForwardersByLocalAddress.containsKey(forwarding.getBindAddress())) {
					String msg = "Multiple port forwarders declared for same local bind address: " + forwarding.getBindAddress() + ", only one will be running (with last forwarding rule)";
					log.log(Level.WARNING, msg);
					remoteLogger.warn(msg);
				}

				// A forwarding with an unhandled type makes this constructor throw a
				// RuntimeException. It is not caught by start(), but the finally block still
				// releases the write lock.
				PortForwarder portForwarder = new PortForwarderImpl(//
						serverChannelFactory, //
						clientSocketChannelFactory, //
						forwarding, //
						forwardingRuleRegistry, //
						listenerRegistry, //
						forwarding.getType(), //
						inboundSSLContextFactory, //
						outboundSSLContextFactory);

				portForwardersByLocalAddress.put(forwarding.getBindAddress(), portForwarder);
			}
		} finally {
			forwardersReadWriteLock.writeLock().unlock();
		}
	}

	@Override
	public void stop() {
		log.log(Level.INFO, "TCP Proxy stopping");
		// remoteLogger is set only by start(), so it is null before a start that got that far.
		if (remoteLogger != null) {
			remoteLogger.debug("TCP Proxy stopping");
		}
		cleanup();
		// start() builds and starts a new poller.
		if (serverPoller != null) {
			serverPoller.stop();
		}
	}

	private void cleanup() {

		forwardersReadWriteLock.writeLock().lock();
		try {
			Set<InetSocketAddress> localAddresses = portForwardersByLocalAddress.keySet();
			log.log(Level.INFO, "Proxy cleaning up: " + localAddresses.size() + " existing port forwarders");
			// This detaches this object from the old poller so it stops receiving callbacks while
			// forwarders are torn down.
			if (serverPoller != null) {
				serverPoller.removeRegistrationCallback(this);
			}
			for (InetSocketAddress localAddress : localAddresses) {
				portForwardersByLocalAddress.get(localAddress).stop();
			}
			// The map is emptied so the next start() begins with no stale entries.
			portForwardersByLocalAddress.clear();
			// The channel factories' threads and pools end here; start() builds new ones.
			if (serverChannelFactory != null) {
				serverChannelFactory.releaseExternalResources();
			}
			if (clientSocketChannelFactory != null) {
				clientSocketChannelFactory.releaseExternalResources();
			}
		} finally {
			forwardersReadWriteLock.writeLock().unlock();
		}
	}

	@Override
	public void changed(Proxy.Configuration configuration) {

		log.log(Level.INFO, "Configuration changed: " + configuration);

		// Both registries are created only in start(), so this relies on start() having run.
		listenerRegistry.updateRecorders(configuration);

		forwardingRuleRegistry.updateForwardingRules(configuration);

	}

	@Override
	public void registered(RegistrationDetails details) {
		
		// Stores the registration details through static LoggerFactory setters.
		LoggerFactory.setUUID(details.getUUID());
		LoggerFactory.setRTCPUrl(details.getRTCPUrl());
	}
}
