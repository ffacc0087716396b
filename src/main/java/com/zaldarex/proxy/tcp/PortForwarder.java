package com.zaldarex.proxy.tcp;

/**
 * A TCP port forwarding service.
 */
public interface PortForwarder {
	
	/**
	 * Start the service.
	 */
	public void start();
		
	/**
	 * Stop the service.
	 */
	public void stop();
}
