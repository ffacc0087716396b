/*
 * Declares a proxy service controlled only through its start and stop methods.
 */
package com.zaldarex.proxy.tcp;

public interface TCPProxy {
	public void start();
	public void stop();
}
