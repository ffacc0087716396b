/*
 * Checks ConnectionPropertiesMatcher with one rule that nests a message property, a source address
 * and a destination inside two and conditions. A connection matches only when its source and
 * destination fit the rule and Topic is found, first in the message's properties and otherwise in
 * the connection's own.
 */
package com.zaldarex.proxy.tcp.impl;

import static com.zaldarex.proxy.tcp.LoopbackPeers.and;
import static com.zaldarex.proxy.tcp.LoopbackPeers.destination;
import static com.zaldarex.proxy.tcp.LoopbackPeers.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.Test;

/**
 * The rule matching that routing and recording rest on.
 */
public class ConnectionPropertiesMatcherTest {

	private static final InetSocketAddress SERVER = new InetSocketAddress("127.0.0.1", 9001);

	private static MessageProperties message(String topic) {
		return new MessageProperties(Collections.singletonMap("Topic", topic));
	}

	@Test
	public void matchesOnTheNestedBaseDestinationThenMessageThenConnectionProperties() {
		// destination(9001) sits inside the inner and, yet it still becomes the base destination,
		// equal to SERVER.
		ConnectionPropertiesMatcher matcher = new ConnectionPropertiesMatcher(
				and(property("Topic", "a"), and(property("sourceAddress", "127.0.0.1:5000"), destination(9001))), "stub-1");
		assertEquals(SERVER, matcher.getBaseDestinationAddress());

		ConnectionProperties connection = new ConnectionProperties(new InetSocketAddress("127.0.0.1", 5000),
				new InetSocketAddress("127.0.0.1", 19001), SERVER);
		assertTrue(matcher.matches(connection, message("a")));
		assertFalse(matcher.matches(connection, message("b")));
		// With no message and no connection properties, Topic cannot be found, so there is no
		// match.
		assertFalse(matcher.matches(connection, null));
		// Properties held on the connection let a null message match.
		connection.setAllProperties(Collections.singletonMap("Topic", "a"));
		assertTrue(matcher.matches(connection, null));
		assertFalse("the message's value comes first", matcher.matches(connection, message("b")));

		ConnectionProperties otherClient = new ConnectionProperties(new InetSocketAddress("127.0.0.1", 5001),
				new InetSocketAddress("127.0.0.1", 19001), SERVER);
		// Source port 5001 fails the sourceAddress condition, even though Topic matches.
		assertFalse(matcher.matches(otherClient, message("a")));
		ConnectionProperties otherServer = new ConnectionProperties(new InetSocketAddress("127.0.0.1", 5000),
				new InetSocketAddress("127.0.0.1", 19001), new InetSocketAddress("127.0.0.1", 9002));
		// Destination port 9002 differs from the base destination, so there is no match.
		assertFalse(matcher.matches(otherServer, message("a")));

		// A rule without a HOST and PORT pair has no base destination and matches no connection.
		assertFalse(new ConnectionPropertiesMatcher(property("Topic", "a"), "stub-2").matches(connection, message("a")));
	}
}
