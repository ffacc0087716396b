package com.zaldarex.proxy.tcp;

import com.zaldarex.vie.comms.proxy.Proxy;

/**
 * Interface for an object that maintains a set of forwarding rules for the recording proxy.
 */
public interface ForwardingRuleRegistry {

	/**
	 * Get the destination address for the given connection and message properties.
	 * @param connectionProperties the connection properties for a new connection
	 * @param messageProperties the message properties of a new incoming connection
	 * @return the forwarding address if an appropriate rule exists, <code>null</code> otherwise
	 */
	public DestinationAddress getDestinationAddress(ConnectionProperties connectionProperties, MessageProperties messageProperties);

	/**
	 * Update the forwarding rules with a new configuration.
	 * @param configuration the new configuration
	 */
	public void updateForwardingRules(Proxy.Configuration configuration);
}
