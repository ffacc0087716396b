package com.zaldarex.proxy.tcp.impl;

/**
 * Identifies the client connection a pipeline handler serves, and on which side of the proxy it
 * sits.
 */
public interface ConnectionDetails
{
	/**
	 * @return the correlation id of the client connection
	 */
	String getCorrelationID();

	/**
	 * @return <code>true</code> for the handler of the client side, <code>false</code> for a
	 *         destination side
	 */
	boolean isInbound();
}
