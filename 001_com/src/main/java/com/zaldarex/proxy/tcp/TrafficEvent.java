package com.zaldarex.proxy.tcp;

import com.zaldarex.proxy.tcp.impl.TrafficEventImpl;

import java.net.InetSocketAddress;

/**
 * A traffic event is an event that indicates that some data arrived
 * at a port on a specific port bound to the local host, was forwarded
 * to another port on another host, received from that host and then
 * forwarded back to the source.
 */
public interface TrafficEvent {

	/**
	 * Time the traffic was seen, in milliseconds since the epoch.
	 */
	public long getTimestamp();
	/**
	 * Groups the traffic seen on one connection.
	 */
	public String getCorrelationId();
	public InetSocketAddress getSource();
	public InetSocketAddress getDestination();
	public byte[] getData();

	/**
	 * A convenience class for creating <code>TrafficEvent</code>s
	 * without knowing anything about the implementation.
	 */
	public static class Factory {

		/**
		 * Create a traffic event instance.
		 * @param correlationId a String correlation ID assigned to this instance of traffic on this connection
		 * @param source the address of the client sending the request
		 * @param destination the address of the server receiving the request
		 * @param data a copy of the data received from the server
		 * @return the new traffic event
		 */
		public static TrafficEvent createInstance(String correlationId, InetSocketAddress source, InetSocketAddress destination, byte[] data) {
			// Callers depend only on this interface; the implementation class stays behind the
			// factory.
			return new TrafficEventImpl(correlationId, source, destination, data);
		}
	}
}
