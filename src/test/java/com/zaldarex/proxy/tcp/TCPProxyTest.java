package com.zaldarex.proxy.tcp;

import static com.zaldarex.proxy.tcp.LoopbackPeers.LOOPBACK;
import static com.zaldarex.proxy.tcp.LoopbackPeers.and;
import static com.zaldarex.proxy.tcp.LoopbackPeers.destination;
import static com.zaldarex.proxy.tcp.LoopbackPeers.exchange;
import static com.zaldarex.proxy.tcp.LoopbackPeers.freePort;
import static com.zaldarex.proxy.tcp.LoopbackPeers.property;
import static com.zaldarex.proxy.tcp.LoopbackPeers.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldarex.proxy.tcp.LoopbackPeers.Recorded;
import com.zaldarex.proxy.tcp.impl.TCPProxyImpl;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.Proxy.TCPRecordedEvent.DataDirection;
import com.zaldarex.vie.comms.proxy.Proxy.TCPRecordedEvent.TCPRecordedEventType;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The TCP proxy as a user runs it: forwards from registration.xml, rules from a control server, loopback peers.
 */
public class TCPProxyTest {

	private LoopbackPeers peers;
	private TCPProxyImpl proxy;

	@Before
	public void setUp() throws Exception {
		peers = new LoopbackPeers();
		System.setProperty("zaldarex.serverpoller.waitForRules", "10000");
	}

	@After
	public void tearDown() throws Exception {
		if (proxy != null) {
			proxy.stop();
		}
		peers.close();
		System.clearProperty("zaldarex.serverpoller.waitForRules");
	}

	private TCPProxyImpl start(String registration) {
		proxy = new TCPProxyImpl(registration, -1, null);
		proxy.start();
		return proxy;
	}

	private static String forward(int bind, int destination) {
		return "bind=\"" + LOOPBACK + ":" + bind + "\" destination=\"" + LOOPBACK + ":" + destination + "\"";
	}

	@Test
	public void relaysBothWaysAndStubRuleRoutesNewConnections() throws Exception {
		int server = peers.echo("server:", null);
		int stubServer = peers.echo("stub:", null);
		int plain = freePort();
		int routed = freePort();
		// Both forwards share the base destination; the rule routes only connections through the second.
		peers.setConfiguration(Proxy.Configuration.newBuilder().addStubs(
				stub(and(destination(server), property("proxyAddress", LOOPBACK + ":" + routed)), "stub-1", stubServer)));
		start(peers.registration(null, forward(plain, server), forward(routed, server)));

		try (Socket client = new Socket(LOOPBACK, plain)) {
			assertEquals("server:hello", exchange(client, "hello", 12));
			assertEquals("server:again", exchange(client, "again", 12));
		}
		try (Socket client = new Socket(LOOPBACK, routed)) {
			assertEquals("stub:hello", exchange(client, "hello", 10));
		}
	}

	@Test
	public void recordsConnectionDataAndCloseToTheRecorder() throws Exception {
		int server = peers.echo("server:", null);
		int bind = freePort();
		peers.setConfiguration(Proxy.Configuration.newBuilder().addRecorders(peers.recorder(destination(server), "rec-1")));
		start(peers.registration(null, forward(bind, server)));

		try (Socket client = new Socket(LOOPBACK, bind)) {
			assertEquals("server:hi", exchange(client, "hi", 9));
		}
		Recorded established = peers.nextRecorded();
		assertEquals(TCPRecordedEventType.CONNECTION_ESTABLISHED, established.event.getTcpRecordedEvent().getType());
		assertEquals(server, established.event.getTcpRecordedEvent().getDestinationAddress().getPort());
		assertEquals("rec-1", established.activityId);
		Recorded fromClient = peers.nextRecorded();
		assertEquals(DataDirection.FROM_CLIENT, fromClient.event.getTcpRecordedEvent().getDataDirection());
		assertEquals("hi", fromClient.event.getTcpRecordedEvent().getData().toStringUtf8());
		Recorded toClient = peers.nextRecorded();
		assertEquals(DataDirection.TO_CLIENT, toClient.event.getTcpRecordedEvent().getDataDirection());
		assertEquals("server:hi", toClient.event.getTcpRecordedEvent().getData().toStringUtf8());
		Recorded closed = peers.nextRecorded();
		assertEquals(TCPRecordedEventType.CONNECTION_CLOSED, closed.event.getTcpRecordedEvent().getType());
		assertEquals(Proxy.ProxyType.TCP, closed.event.getType());
		assertEquals(established.correlationId, closed.correlationId);
		assertEquals(established.event.getTcpRecordedEvent().getCorrelationId(), closed.correlationId);
	}

	@Test
	public void postsStatisticsAndResourcesWhileObservationIsOn() throws Exception {
		int server = peers.echo("server:", null);
		int bind = freePort();
		peers.setConfiguration(Proxy.Configuration.newBuilder().setObservationLevel(3)
				.addStubs(stub(destination(server), "stub-1", server)));
		start(peers.registration(null, forward(bind, server)));

		try (Socket client = new Socket(LOOPBACK, bind)) {
			assertEquals("server:one", exchange(client, "one", 10));
		}
		// The observation client posts 10 s after registration.
		String observation = peers.observations.poll(20, TimeUnit.SECONDS);
		assertTrue(observation, observation.contains("\"intercept:requests\":1"));
		assertTrue(observation, observation.contains("\"intercept:routed\":1"));
		assertTrue(observation, observation.contains("\"tcp:port\":\"" + server + "\""));
		assertTrue(observation, observation.contains("\"tcp:type\":\"tcp\""));
	}

	@Test
	public void stopReleasesThePorts() throws Exception {
		int server = peers.echo("server:", null);
		int bind = freePort();
		peers.setConfiguration(Proxy.Configuration.newBuilder());
		start(peers.registration(null, forward(bind, server))).stop();
		proxy = null;
		new ServerSocket(bind, 50, InetAddress.getByName(LOOPBACK)).close();
	}
}
