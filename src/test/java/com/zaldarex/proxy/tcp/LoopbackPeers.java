package com.zaldarex.proxy.tcp;

import com.zaldarex.vie.comms.LoopbackHttp;
import com.zaldarex.vie.comms.LoopbackHttp.Reply;
import com.zaldarex.vie.comms.LoopbackHttp.Request;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test peers on loopback: a control server (registration, rules, observations, a recorder URL) and
 * tagged echo servers, plus builders for rules and registration.xml.
 */
public class LoopbackPeers implements AutoCloseable {

	public static final String LOOPBACK = "127.0.0.1";

	public final LoopbackHttp control = new LoopbackHttp(this::reply);
	private final List<AutoCloseable> others = new ArrayList<>();
	/**
	 * Volatile because reply reads it on server threads while tests replace it.
	 */
	private volatile Proxy.Configuration configuration = Proxy.Configuration.getDefaultInstance();

	public LoopbackPeers() throws IOException {
	}

	private Reply reply(Request request) throws IOException {
		if (request.path.endsWith("rest/proxy/register")) {
			// Echoes the registration back with id "tcp-test"; the proxy then asks for
			// rest/proxy/config/tcp-test.
			return new Reply(200, Proxy.Registration.parseFrom(request.body).toBuilder().setId("tcp-test").build().toByteArray());
		}
		// Every other path gets 200 with an empty body; only config paths get the current rules.
		return new Reply(200, request.path.contains("rest/proxy/config/") ? configuration.toByteArray() : new byte[0]);
	}

	public String recorderUrl() {
		return control.url() + "recorder";
	}

	/** The recorded events that reached the recorder URL, waiting up to 10 s for count of them. */
	public List<Request> recorded(int count) throws InterruptedException {
		return control.await(r -> r.path.endsWith("recorder"), count, 10000);
	}

	public void setConfiguration(Proxy.Configuration.Builder configuration) {
		// Each call stamps the current time, so a later configuration carries a later lastUpdated,
		// unless two calls fall in the same millisecond.
		this.configuration = configuration.setLastUpdated(System.currentTimeMillis()).build();
	}

	/** A registration.xml naming this control server, with the given elements and forwards. */
	public String registration(String elements, String... forwards) throws IOException {
		StringBuilder xml = new StringBuilder("<registration>\n<server base-url=\"" + control.url() + "\"/>\n");
		xml.append(elements).append("\n");
		for (String forward : forwards) {
			xml.append("<forward ").append(forward).append("/>\n");
		}
		// Deleted when the JVM exits; the file URI is returned, not the path.
		File file = File.createTempFile("registration", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.append("</registration>\n").toString().getBytes(StandardCharsets.UTF_8));
		return file.toURI().toString();
	}

	/** An echo server (TLS when a context is given) that answers each read with tag + the bytes read. */
	public int echo(final String tag, SSLContext tls) throws IOException {
		return echo(tag, tls, false);
	}

	/** An echo server as above whose TLS, if needClientAuth, asks the client for a certificate its context trusts. */
	public int echo(final String tag, SSLContext tls, boolean needClientAuth) throws IOException {
		final ServerSocket serverSocket = tls == null ? new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK))
				: tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
		if (needClientAuth) {
			((SSLServerSocket) serverSocket).setNeedClientAuth(true);
		}
		// Kept so that close shuts the listener and every accepted socket, which ends their
		// threads.
		others.add(serverSocket);
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					final Socket socket = serverSocket.accept();
					others.add(socket);
					new Thread(() -> {
						byte[] buffer = new byte[4096];
						try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
							// Each read is answered on its own, so text that arrives in two reads
							// comes back with the tag twice. The loop ends at end of stream.
							for (int n; (n = in.read(buffer)) > 0;) {
								out.write((tag + new String(buffer, 0, n, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
							}
						} catch (IOException e) {
							// the client went away
						}
					}).start();
				} catch (IOException e) {
					// accept throws once the socket is closed, which ends the acceptor.
					return;
				}
			}
		});
		// A daemon, so acceptors left running do not keep the JVM alive.
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	/** The test CA's PKCS12 key store (alias ca, password changeit), whose key signs the certificates the proxy forges. */
	public static File caKeyStore() throws Exception {
		return new File(LoopbackPeers.class.getResource("/test-ca.p12").toURI());
	}

	/** The https-proxy element that makes the proxy forge certificates signed by the test CA. */
	public static String httpsProxy() throws Exception {
		return "<https-proxy keyStoreFile=\"" + caKeyStore().getPath() + "\" keyStorePassword=\"changeit\" keyStoreType=\"PKCS12\" "
				+ "keyStoreAlias=\"ca\" signingAlgorithm=\"SHA256withRSA\"/>";
	}

	/** A TLS context whose identity is the CA key pair and which trusts the CA. */
	public static SSLContext caContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(caKeyStore())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/** Writes the text to the socket and reads the expected number of bytes of the answer. */
	public static String exchange(Socket socket, String text, int answerLength) throws IOException {
		// A read that gets no answer throws after 5 s instead of hanging.
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[answerLength];
		while (answer.size() < answerLength) {
			// Asks only for what is still missing, so no byte beyond answerLength is consumed. At
			// end of stream the shorter answer is returned.
			int n = socket.getInputStream().read(buffer, 0, answerLength - answer.size());
			if (n < 0) {
				break;
			}
			answer.write(buffer, 0, n);
		}
		return answer.toString(StandardCharsets.UTF_8);
	}

	public static int freePort() throws IOException {
		// The port is closed again before it is returned, so something else may take it before the
		// caller binds it.
		try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK))) {
			return socket.getLocalPort();
		}
	}

	/** The condition TCP rules are keyed by: AND(HOST, PORT) of a forward's destination. */
	public static Proxy.Condition destination(int port) {
		return and(Proxy.Condition.newBuilder().setType(Proxy.Condition.Type.HOST).setStringCondition(LOOPBACK).build(),
				Proxy.Condition.newBuilder().setType(Proxy.Condition.Type.PORT).setIntCondition(port).build());
	}

	public static Proxy.Condition and(Proxy.Condition first, Proxy.Condition second) {
		return Proxy.Condition.newBuilder().setType(Proxy.Condition.Type.AND).setFirstCondition(first).setSecondCondition(second).build();
	}

	public static Proxy.Condition property(String name, String value) {
		return Proxy.Condition.newBuilder().setType(Proxy.Condition.Type.CONNECTION_PROPERTY).setPropertyName(name).setStringCondition(value).build();
	}

	public static Proxy.Rule stub(Proxy.Condition condition, String id, int port) {
		return Proxy.Rule.newBuilder().setCondition(condition).addActivities(Proxy.Activity.newBuilder().setRoutingActivity(
				Proxy.RoutingActivity.newBuilder().setId(id).addDestinations(Proxy.Address.newBuilder().setHost(LOOPBACK).setPort(port)))).build();
	}

	public Proxy.Rule recorder(Proxy.Condition condition, String id) {
		return Proxy.Rule.newBuilder().setCondition(condition).addActivities(Proxy.Activity.newBuilder().setRecording(
				Proxy.RecordingActivity.newBuilder().setId(id).setUrl(recorderUrl()))).build();
	}

	@Override
	public void close() throws Exception {
		control.close();
		// Closed after the control server, in the order they were added.
		for (AutoCloseable other : others) {
			other.close();
		}
	}
}
