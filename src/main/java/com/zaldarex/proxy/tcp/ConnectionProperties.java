package com.zaldarex.proxy.tcp;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The addresses and extracted properties of one client connection through the proxy, with the
 * correlation id that groups its recorded events.
 *
 * Equality is identity: instances are used as map keys (ListenerRegistryImpl) and change after
 * they are stored.
 */
public class ConnectionProperties {
	private final InetSocketAddress sourceAddress;
	private final InetSocketAddress proxyAddress;
	private final InetSocketAddress baseDestinationAddress;
	private final String correlationId;
	private final Map<String, String> properties;
	private InetSocketAddress destinationAddress;

	/**
	 * @param sourceAddress the address of the client
	 * @param proxyAddress the address the proxy listens on
	 * @param baseDestinationAddress the destination of the forward, before any rule applies
	 */
	public ConnectionProperties(InetSocketAddress sourceAddress, InetSocketAddress proxyAddress, InetSocketAddress baseDestinationAddress) {
		this.sourceAddress = sourceAddress;
		this.proxyAddress = proxyAddress;
		this.baseDestinationAddress = baseDestinationAddress;
		// Each new connection gets a fresh random id. The copy constructor keeps it, so events for
		// every destination of one client connection share a single id.
		this.correlationId = UUID.randomUUID().toString();
		// This map is the lock for every read and write of the properties. The destination address
		// is not covered by it.
		this.properties = new HashMap<String, String>();
	}

	/**
	 * A copy for another destination of the same client connection: it keeps the correlation id
	 * and takes a copy of the properties.
	 */
	public ConnectionProperties(ConnectionProperties other) {
		this.sourceAddress = other.sourceAddress;
		this.proxyAddress = other.proxyAddress;
		this.baseDestinationAddress = other.baseDestinationAddress;
		this.correlationId = other.correlationId;
		this.destinationAddress = other.destinationAddress;
		// Locks the source map while copying, so a concurrent setAllProperties on the other
		// instance cannot change it mid-copy.
		synchronized (other.properties) {
			this.properties = new HashMap<String, String>(other.properties);
		}
	}

	public InetSocketAddress getSourceAddress() {
		return sourceAddress;
	}

	public InetSocketAddress getProxyAddress() {
		return proxyAddress;
	}

	public InetSocketAddress getBaseDestinationAddress() {
		return baseDestinationAddress;
	}

	/**
	 * @return the destination actually connected to, or <code>null</code> before it is chosen
	 */
	public InetSocketAddress getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * Until this is called, getDestinationAddress returns null. Matchers skip a null destination
	 * when testing a destination filter.
	 */
	public void setDestinationAddress(InetSocketAddress destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getProperty(String name) {
		synchronized (properties) {
			return properties.get(name);
		}
	}

	/**
	 * @return a copy of the properties extracted for this connection
	 */
	public Map<String, String> getProperties() {
		synchronized (properties) {
			// The caller gets a snapshot to iterate without holding the lock. Changes to the
			// snapshot never reach this connection.
			return new HashMap<String, String>(properties);
		}
	}

	/**
	 * Adds the given properties, replacing the values of names already present.
	 */
	public void setAllProperties(Map<String, String> newProperties) {
		synchronized (properties) {
			// Later values win for duplicate names. A null map fails with a NullPointerException
			// inside the lock, and nothing is changed.
			properties.putAll(newProperties);
		}
	}

	@Override
	public String toString() {
		// Reads the properties through getProperties, so the map is accessed under its lock.
		return "ConnectionProperties [correlationId=" + correlationId + ", sourceAddress=" + sourceAddress + ", proxyAddress="
				+ proxyAddress + ", baseDestinationAddress=" + baseDestinationAddress + ", destinationAddress="
				+ destinationAddress + ", properties=" + getProperties() + "]";
	}
}
