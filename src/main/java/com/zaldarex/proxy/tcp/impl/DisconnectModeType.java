package com.zaldarex.proxy.tcp.impl;

/**
 * Whether a per-message forward closes the client connection when one of its destination
 * connections closes. Read from the disconnect-mode attribute of a forward in registration.xml.
 */
public enum DisconnectModeType
{
	/** The client connection stays open whichever destination closes. */
	NEVER,
	/** The client is disconnected when the base destination (the server) closes. */
	SERVER,
	/** The client is disconnected when a destination chosen by a stub rule closes. */
	STUB,
	/** The client is disconnected when any destination closes. */
	ALWAYS;

	/**
	 * A null or blank name gives NEVER; otherwise the name is matched ignoring case, and an
	 * unknown name throws.
	 */
	public static DisconnectModeType fromString(String name)
	{
		if (name == null || (name.trim().length() == 0))
		{
			return NEVER;
		}
		for (DisconnectModeType mode : values())
		{
			// The name is trimmed before comparison, so " server " gives SERVER.
			if (mode.name().equalsIgnoreCase(name.trim()))
				return mode;
		}
		throw new RuntimeException("Unknown disconnect mode '" + name + "'");
	}

	/**
	 * @param isBaseDestination <code>true</code> when the closed connection was to the base
	 *            destination, <code>false</code> when it was to a stub
	 * @return <code>true</code> if the client connection should be closed too
	 */
	public boolean disconnectClient(boolean isBaseDestination)
	{
		// For example, STUB gives false for the base destination and true for a stub. ALWAYS gives
		// true for both, and NEVER gives false for both.
		return this == ALWAYS || (isBaseDestination ? this == SERVER : this == STUB);
	}
}
