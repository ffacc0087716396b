package com.zaldarex.proxy.tcp;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * An object that specifies the destination address of a connection along with
 * a set of mappings to be used for address substitution.
 */
public class DestinationAddress {
	private final InetSocketAddress destination;
	private final Map<String, String> context;

	/**
	 * Create a new DestinationAddress instance.
	 * @param destination the destination address.
	 * @param context a map of mappings to be used for address substitution.
	 */
	public DestinationAddress(InetSocketAddress destination, Map<String, String> context) {
		this.destination = destination;
		// The map is stored as given, and later changes to it by the caller show in getContext().
		this.context = context;
	}

	/**
	 * @return the destination address.
	 */
	public InetSocketAddress getDestination() {
		return destination;
	}

	/**
	 * @return a copy of the map of mappings to be used for address substitution.
	 */
	public Map<String, String> getContext() {
		// A fresh copy each call, so callers may modify it without affecting this instance.
		return new HashMap<String, String>(context);
	}
}
