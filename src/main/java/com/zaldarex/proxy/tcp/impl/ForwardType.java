/*
 * Names the forwarding protocols, each using its lower-case name as the text fromString accepts
 * and toString returns.
 */
package com.zaldarex.proxy.tcp.impl;

public enum ForwardType
{
	FIX, IMSCONNECT, IMS, IMSCONNECTS, IMSS, IPIC, IPICS, HTTP, HTTPS, TCP, TCPS, MQTT, MQTTS, KAFKA, KAFKAS;

	private String stringValue;

	private ForwardType()
	{
		this.stringValue = this.name().toLowerCase();
	}

	public static ForwardType fromString(String name)
	{
		// Null or blank gives TCP; other text must match exactly, so "TCP" throws.
		if (name == null || (name.trim().length() == 0))
		{
			return TCP;
		}
		for (ForwardType fType : values())
		{
			if (fType.stringValue.equals(name))
				return fType;
		}
		throw new RuntimeException("Unknown forwarding type '" + name + "'");
	}

	public String toString()
	{
		return this.stringValue;
	}
}
