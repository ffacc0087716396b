/*
 * Runs TCPProxyImpl end to end against LoopbackPeers: echo servers on free loopback ports, a
 * control server whose configuration supplies stub, recorder and observation rules, and
 * registration XML built from forward attributes. Each test starts its peers and sets the
 * configuration before it starts the proxy. It then talks to the bind ports with plain or TLS
 * sockets and asserts on the replies, on what the peers received or on what was posted to the
 * control server. The proxy field is shared with tearDown, which stops it, so tests that stop the
 * proxy themselves set the field to null to avoid a second stop.
 */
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

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaldarex.proxy.http.HTTPProxy;
import com.zaldarex.proxy.http.registration.HTTPProxyRegistrationFactory;
import com.zaldarex.proxy.https.CertificateSupport;
import com.zaldarex.proxy.tcp.impl.TCPProxyImpl;
import com.zaldarex.vie.comms.LoopbackHttp;
import com.zaldarex.vie.comms.LoopbackHttp.Reply;
import com.zaldarex.vie.comms.LoopbackHttp.Request;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.Proxy.TCPRecordedEvent;
import com.zaldarex.vie.comms.proxy.Proxy.TCPRecordedEvent.DataDirection;
import com.zaldarex.vie.comms.proxy.Proxy.TCPRecordedEvent.TCPRecordedEventType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The TCP proxy as a user runs it: forwards from registration.xml, rules from a control server, loopback peers.
 */
public class TCPProxyTest {

	/**
	 * Created fresh for each test and closed in tearDown, after the proxy has been stopped.
	 */
	private LoopbackPeers peers;
	/**
	 * The proxy the test started last; tearDown stops it unless the test has already set it to
	 * null.
	 */
	private TCPProxyImpl proxy;

	@Before
	public void setUp() throws Exception {
		peers = new LoopbackPeers();
		// Set before any proxy starts and cleared in tearDown, so the value does not carry over to
		// other test classes in the same JVM.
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
		// Passes -1 and null where startWithCertificates passes an HTTPS plain port and
		// certificate support; the tests that need neither use this form.
		proxy = new TCPProxyImpl(registration, -1, null);
		proxy.start();
		return proxy;
	}

	/** Starts the proxy as Main does when the HTTPS proxy is on: with its plain port and certificate support. */
	private void startWithCertificates(String registration, int httpsPlainCommsPort) throws Exception {
		// The settings read the same registration string the proxy is given, and they are
		// initialised before CertificateSupport receives them.
		HTTPProxyRegistrationFactory settings = new HTTPProxyRegistrationFactory(registration);
		settings.init();
		proxy = new TCPProxyImpl(registration, httpsPlainCommsPort, new CertificateSupport(settings));
		proxy.start();
	}

	private static String forward(int bind, int destination) {
		// Builds the attributes of one forward element, with both addresses on LOOPBACK; for bind
		// 5000 and destination 6000 it gives bind LOOPBACK:5000 and destination LOOPBACK:6000.
		return "bind=\"" + LOOPBACK + ":" + bind + "\" destination=\"" + LOOPBACK + ":" + destination + "\"";
	}

	@Test
	public void relaysBothWaysAndStubRuleRoutesNewConnections() throws Exception {
		// The two echo peers prefix their replies differently, so each reply shows which peer
		// served the connection.
		int server = peers.echo("server:", null);
		int stubServer = peers.echo("stub:", null);
		int plain = freePort();
		int routed = freePort();
		// Both forwards share the base destination; the rule routes only connections through the second.
		peers.setConfiguration(Proxy.Configuration.newBuilder().addStubs(
				stub(and(destination(server), property("proxyAddress", LOOPBACK + ":" + routed)), "stub-1", stubServer)));
		start(peers.registration("", forward(plain, server), forward(routed, server)));

		try (Socket client = new Socket(LOOPBACK, plain)) {
			// 12 is the length of "server:hello". The second exchange on the same socket checks
			// that the relay keeps the connection open after the first reply.
			assertEquals("server:hello", exchange(client, "hello", 12));
			assertEquals("server:again", exchange(client, "again", 12));
		}
		try (Socket client = new Socket(LOOPBACK, routed)) {
			// This bind forwards to the same server, yet the reply comes from the stub, because
			// the proxyAddress condition matches this bind only; 10 is the length of "stub:hello".
			assertEquals("stub:hello", exchange(client, "hello", 10));
		}
	}

	@Test
	public void tcpsEndsClientTlsWithAForgedCertificateAndReEncryptsToTheServer() throws Exception {
		// The TLS peers and the client below all use the test CA context, so the client can verify
		// a certificate that the CA issued.
		int server = peers.echo("server:", LoopbackPeers.caContext());
		int bind = freePort();
		// A server that asks for a client certificate gets the proxy's key store's (the https-proxy CA's).
		int mutualServer = peers.echo("mutual:", LoopbackPeers.caContext(), true);
		int mutualBind = freePort();
		// An empty configuration with no stubs and no recorders, so the forwards alone decide the
		// destination.
		peers.setConfiguration(Proxy.Configuration.newBuilder());
		String registration = peers.registration(LoopbackPeers.httpsProxy(), forward(bind, server) + " type=\"tcps\"",
				forward(mutualBind, mutualServer) + " type=\"tcps\"");
		// The outbound side trusts what the JVM trusts.
		System.setProperty("javax.net.ssl.trustStore", LoopbackPeers.caKeyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// The trust store properties are cleared in finally right after start, so they do not
		// reach later tests; the TLS connections below must still succeed.
		try {
			startWithCertificates(registration, -1);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}

		try (SSLSocket client = (SSLSocket) LoopbackPeers.caContext().getSocketFactory().createSocket(LOOPBACK, bind)) {
			assertEquals("server:secret", exchange(client, "secret", 13));
			// The certificate the client sees is not the server's own: the test CA issued it and
			// it names this host.
			X509Certificate forged = (X509Certificate) client.getSession().getPeerCertificates()[0];
			assertEquals("CN=Proxy Test CA", forged.getIssuerX500Principal().getName());
			assertEquals("CN=" + InetAddress.getLocalHost().getHostName(), forged.getSubjectX500Principal().getName());
		}
		// The mutual forward checks that the proxy can present a client certificate when the
		// server requires one; the factory returns a TLS socket even though the variable is a
		// plain Socket.
		try (Socket client = LoopbackPeers.caContext().getSocketFactory().createSocket(LOOPBACK, mutualBind)) {
			assertEquals("mutual:secret", exchange(client, "secret", 13));
		}
	}

	@Test
	public void httpAndHttpsForwardsGoThroughTheHttpProxyToTheirDestination() throws Exception {
		// The file goes into the root of the test classes so it sits at the class path root;
		// finally deletes it.
		File registration = new File(new File(getClass().getResource("/").toURI()), "registration.xml");
		HttpsServer tlsOrigin = HttpsServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
		// The plain origin answers 200 with an empty body to any request and keeps the requests
		// for the Host check further down.
		try (LoopbackHttp origin = new LoopbackHttp(request -> new Reply(200, new byte[0]))) {
			tlsOrigin.setHttpsConfigurator(new HttpsConfigurator(LoopbackPeers.caContext()));
			// The TLS origin answers 200 only when Host names its own loopback address and port,
			// so a 200 shows the request arrived with the destination as Host rather than the
			// client's client.test.
			tlsOrigin.createContext("/", exchange -> {
				exchange.sendResponseHeaders(exchange.getRequestHeaders().getFirst("Host").equals(LOOPBACK + ":" + tlsOrigin.getAddress().getPort()) ? 200 : 400, -1);
				exchange.close();
			});
			tlsOrigin.start();
			int plain = freePort();
			int secure = freePort();
			// Empty configuration. The registration written next gives the https-proxy element a
			// free port, adds an http-proxy element, and takes the plain destination's port from
			// origin.url() with the regex, so a url ending in :8080/ gives 8080.
			peers.setConfiguration(Proxy.Configuration.newBuilder());
			// Main's way: registration.xml at the class path root, the HTTP side first, then the TCP side with its plain port.
			Files.copy(Paths.get(URI.create(peers.registration(LoopbackPeers.httpsProxy().replace("/>", " port=\"" + freePort() + "\"/>")
					+ "<http-proxy port=\"" + freePort() + "\" bind-address=\"" + LOOPBACK + "\"/>",
					"bind=\"" + LOOPBACK + ":" + plain + "\" destination=\"" + LOOPBACK + ":" + origin.url().replaceAll(".*:(\\d+)/$", "$1") + "\" type=\"http\"",
					"bind=\"" + LOOPBACK + ":" + secure + "\" destination=\"" + LOOPBACK + ":" + tlsOrigin.getAddress().getPort() + "\" type=\"https\""))),
					registration.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The HTTPS proxy trusts TLS destinations through the platform trust store.
			System.setProperty("javax.net.ssl.trustStore", LoopbackPeers.caKeyStore().getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			// The HTTP proxy is started first, because the TCP proxy is constructed with its HTTPS
			// plain port and its certificate support.
			HTTPProxy httpProxy = new HTTPProxy();
			httpProxy.init(null, null);
			httpProxy.start();
			proxy = new TCPProxyImpl(registration.toURI().toString(), httpProxy.getHttpsPlainCommsPort(), httpProxy.getCertificateSupport());
			proxy.start();

			try (Socket client = new Socket(LOOPBACK, plain)) {
				assertEquals("HTTP/1.1 200 OK", get(client, "/plain"));
			}
			// The regex strips the scheme and the trailing slash from origin.url(), so the origin
			// must have seen its own host and port as Host, not client.test; the wait is bounded
			// at 5000 ms.
			assertEquals(origin.url().replaceAll("^http://(.*)/$", "$1"), origin.await(r -> true, 1, 5000).get(0).headers.getFirst("Host"));
			try (Socket client = LoopbackPeers.caContext().getSocketFactory().createSocket(LOOPBACK, secure)) {
				assertEquals("HTTP/1.1 200 OK", get(client, "/secure"));
			}
			httpProxy.stop();
		} finally {
			// Runs even when an assertion fails: it stops the TLS origin, removes the copied
			// registration and clears the trust store properties.
			tlsOrigin.stop(0);
			registration.delete();
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	/** Sends a GET and returns the status line of the answer. */
	private static String get(Socket socket, String path) throws Exception {
		// A 5 s read timeout turns a missing answer into a failure instead of a hang. Only one
		// line is read.
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: client.test\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
	}

	@Test
	public void aBadForwardIsSkippedAndAnUnreachableDestinationClosesTheClient() throws Exception {
		int bind = freePort();
		peers.setConfiguration(Proxy.Configuration.newBuilder());
		// The first forward's bind has no port, so that forward is skipped and the proxy still
		// starts. The second forward points to a free port where nothing listens.
		start(peers.registration("", "bind=\"" + LOOPBACK + "\" destination=\"" + LOOPBACK + ":1\"", forward(bind, freePort())));

		try (Socket client = new Socket(LOOPBACK, bind)) {
			client.setSoTimeout(5000);
			// A read of -1 means the proxy closed the client once it could not reach the
			// destination; a connection left open would hit the timeout and fail the test.
			assertEquals(-1, client.getInputStream().read());
		}
	}

	@Test
	public void recordsConnectionDataAndCloseToTheRecorder() throws Exception {
		int server = peers.echo("server:", null);
		int bind = freePort();
		peers.setConfiguration(Proxy.Configuration.newBuilder().addRecorders(peers.recorder(destination(server), "rec-1")));
		start(peers.registration("", forward(bind, server)));

		try (Socket client = new Socket(LOOPBACK, bind)) {
			assertEquals("server:hi", exchange(client, "hi", 9));
		}
		// Waits for the four posts one exchange should produce, in this order: connection
		// established, client data, server data, connection closed.
		List<Request> recorded = peers.recorded(4);
		assertEquals(4, recorded.size());
		TCPRecordedEvent established = tcpEvent(recorded.get(0));
		assertEquals(TCPRecordedEventType.CONNECTION_ESTABLISHED, established.getType());
		assertEquals(server, established.getDestinationAddress().getPort());
		TCPRecordedEvent fromClient = tcpEvent(recorded.get(1));
		assertEquals(DataDirection.FROM_CLIENT, fromClient.getDataDirection());
		assertEquals("hi", fromClient.getData().toStringUtf8());
		TCPRecordedEvent toClient = tcpEvent(recorded.get(2));
		assertEquals(DataDirection.TO_CLIENT, toClient.getDataDirection());
		assertEquals("server:hi", toClient.getData().toStringUtf8());
		assertEquals(TCPRecordedEventType.CONNECTION_CLOSED, tcpEvent(recorded.get(3)).getType());
		// Every post carries the recorder's id, the correlation id of the established event and
		// the TCP content type, which ties all four events to one connection.
		for (Request request : recorded) {
			assertEquals("rec-1", request.headers.getFirst("X-GH-ActivityID"));
			assertEquals(established.getCorrelationId(), request.headers.getFirst("X-GH-CorrelationID"));
			assertEquals("application/x-gh-tcp", request.headers.getFirst("Content-Type"));
		}
	}

	private static TCPRecordedEvent tcpEvent(Request request) throws Exception {
		// Each recorded body is a RecordedEvent protobuf, and its type must be TCP before the TCP
		// event is read from it.
		Proxy.RecordedEvent event = Proxy.RecordedEvent.parseFrom(request.body);
		assertEquals(Proxy.ProxyType.TCP, event.getType());
		return event.getTcpRecordedEvent();
	}

	@Test
	public void postsStatisticsAndResourcesWhileObservationIsOn() throws Exception {
		int server = peers.echo("server:", null);
		int bind = freePort();
		// The stub's address is the server itself, so the connection counts as routed while the
		// reply still begins with server:.
		peers.setConfiguration(Proxy.Configuration.newBuilder().setObservationLevel(3)
				.addStubs(stub(destination(server), "stub-1", server)));
		start(peers.registration("", forward(bind, server)));

		try (Socket client = new Socket(LOOPBACK, bind)) {
			assertEquals("server:one", exchange(client, "one", 10));
		}
		// The observation client posts 10 s after registration.
		List<Request> posted = peers.control.await(r -> r.path.contains("rest/proxy/observation/"), 1, 20000);
		// The first observation post must count one intercepted request and one routed request,
		// and must describe the forward by its destination port and type.
		String observation = new String(posted.get(0).body, StandardCharsets.UTF_8);
		assertTrue(observation, observation.contains("\"intercept:requests\":1"));
		assertTrue(observation, observation.contains("\"intercept:routed\":1"));
		assertTrue(observation, observation.contains("\"tcp:port\":\"" + server + "\""));
		assertTrue(observation, observation.contains("\"tcp:type\":\"tcp\""));
	}

	@Test
	public void stopReleasesThePortsAndIOThreadsAndARestartForwardsAgain() throws Exception {
		int server = peers.echo("server:", null);
		int bind = freePort();
		peers.setConfiguration(Proxy.Configuration.newBuilder());
		// Netty I/O threads are counted before start, so threads left over from earlier tests are
		// not charged to this one.
		long ioThreads = ioThreads();
		start(peers.registration("", forward(bind, server))).stop();
		// Binding the same loopback port right after stop throws if stop left the port bound.
		new ServerSocket(bind, 50, InetAddress.getByName(LOOPBACK)).close();

		// The same instance starts again after stop and must forward as before.
		proxy.start();
		try (Socket client = new Socket(LOOPBACK, bind)) {
			assertEquals("server:hi", exchange(client, "hi", 9));
		}
		proxy.stop();
		// Set to null so tearDown does not stop the proxy again.
		proxy = null;
		// Polls up to 50 times at 100 ms, 5 s in all, because the I/O threads may still be exiting
		// after stop returns.
		for (int i = 0; i < 50 && ioThreads() > ioThreads; i++) {
			Thread.sleep(100);
		}
		assertTrue("Netty I/O threads left running: " + (ioThreads() - ioThreads), ioThreads() <= ioThreads);
	}

	/** The threads running a Netty NIO boss or worker loop. */
	private static long ioThreads() {
		// Takes a snapshot of every live thread's stack; a thread counts once, however many
		// matching frames it has.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith("org.jboss.netty.channel.socket.nio.AbstractNio"))).count();
	}

	@Test
	public void stopAfterAStartThatFoundNoRegistrationReturns() throws Exception {
		// The registration URI names a file that does not exist, and stop must still return after
		// such a start.
		start(new File("no-such-registration.xml").toURI().toString()).stop();
		proxy = null;
	}
}
