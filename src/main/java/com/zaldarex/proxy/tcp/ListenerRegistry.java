package com.zaldarex.proxy.tcp;

import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.net.InetSocketAddress;

/**
 * Interface for an object that maintains a set of listeners for the recording proxy
 * and triggers callbacks when notified of specific events.
 *
 */
public interface ListenerRegistry extends ObservationRecorder {
	/**
	 * Check whether there are listeners registered for this connection and message.
	 * @param connectionProperties the connection properties for a new connection
	 * @param messageProperties the message properties of a new incoming connection
	 * @return <code>true</code> if listeners match, <code>false</code> otherwise
	 */
	public boolean hasListenersFor(ConnectionProperties connectionProperties, MessageProperties messageProperties);
	
	/**
	 * Notify all listeners that some traffic was seen.
	 * @param messageProperties the message properties of a new incoming connection
	 * @param connectionProperties the connection properties for a new connection
	 * @param timestamp the time in milliseconds since the epoch when the data was seen
	 * @param source the address of the client sending the request
	 * @param destination the address of the server receiving the request
	 * @param data a copy of the data seen
	 */
	public void notifyListenersOfTraffic(ConnectionProperties connectionProperties, MessageProperties messageProperties, long timestamp, InetSocketAddress source, InetSocketAddress destination, byte[] data);
	
	/**
	 * Notify all listeners that a connection was established.
	 * @param connectionProperties the connection properties for a new connection
	 * @param messageProperties the message properties of a new incoming connection
	 * @param timestamp the time in milliseconds since the epoch when the connection was established
	 */
	public void notifyListenersOfConnectionEstablished(ConnectionProperties connectionProperties, MessageProperties messageProperties, long timestamp);

	/**
	 * Notify all listeners that a connection was closed.
	 * @param connectionProperties the connection properties for a new connection
	 * @param timestamp the time in milliseconds since the epoch when the connection was closed
	 */
	public void cleanupAndNotifyListenersOfConnectionClosed(ConnectionProperties connectionProperties, long timestamp);

	/**
	 * Update listeners with a new configuration.
	 * @param configuration the new configuration
	 */
	public void updateRecorders(Proxy.Configuration configuration);
}
