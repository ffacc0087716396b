package com.zaldarex.proxy.tcp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Test peers on loopback: a control server (registration, rules, observations, a recorder URL) and
 * tagged echo servers, plus builders for rules and registration.xml.
 */
public class LoopbackPeers implements AutoCloseable {

	public static final String LOOPBACK = "127.0.0.1";

	/** What reached the recorder URL: the X-GH-ActivityID and X-GH-CorrelationID headers and the event. */
	public static class Recorded {
		public final String activityId;
		public final String correlationId;
		public final Proxy.RecordedEvent event;

		Recorded(String activityId, String correlationId, Proxy.RecordedEvent event) {
			this.activityId = activityId;
			this.correlationId = correlationId;
			this.event = event;
		}
	}

	public final BlockingQueue<Recorded> recorded = new LinkedBlockingQueue<>();
	public final BlockingQueue<String> observations = new LinkedBlockingQueue<>();
	private final HttpServer server;
	private final List<AutoCloseable> others = new ArrayList<>();
	private volatile Proxy.Configuration configuration = Proxy.Configuration.getDefaultInstance();

	public LoopbackPeers() throws IOException {
		server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://" + LOOPBACK + ":" + server.getAddress().getPort() + "/";
	}

	public String recorderUrl() {
		return baseUrl() + "recorder";
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		byte[] answer = new byte[0];
		if (path.endsWith("rest/proxy/register")) {
			answer = Proxy.Registration.parseFrom(body).toBuilder().setId("tcp-test").build().toByteArray();
		} else if (path.contains("rest/proxy/config/")) {
			answer = configuration.toByteArray();
		} else if (path.contains("rest/proxy/observation/")) {
			observations.add(new String(body, StandardCharsets.UTF_8));
		} else if (path.endsWith("recorder")) {
			recorded.add(new Recorded(exchange.getRequestHeaders().getFirst("X-GH-ActivityID"),
					exchange.getRequestHeaders().getFirst("X-GH-CorrelationID"), Proxy.RecordedEvent.parseFrom(body)));
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** A registration.xml naming this control server, the given https-proxy attributes and forwards. */
	public String registration(String httpsProxyAttributes, String... forwards) throws IOException {
		StringBuilder xml = new StringBuilder("<registration>\n<server base-url=\"" + baseUrl() + "\"/>\n");
		if (httpsProxyAttributes != null) {
			xml.append("<https-proxy ").append(httpsProxyAttributes).append("/>\n");
		}
		for (String forward : forwards) {
			xml.append("<forward ").append(forward).append("/>\n");
		}
		File file = File.createTempFile("registration", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.append("</registration>\n").toString().getBytes(StandardCharsets.UTF_8));
		return file.toURI().toString();
	}

	/** An echo server (TLS when a context is given) that answers each read with tag + the bytes read. */
	public int echo(final String tag, SSLContext tls) throws IOException {
		final ServerSocket serverSocket = tls == null ? new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK))
				: tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
		others.add(serverSocket);
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					final Socket socket = serverSocket.accept();
					others.add(socket);
					new Thread(() -> {
						byte[] buffer = new byte[4096];
						try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
							for (int n; (n = in.read(buffer)) > 0;) {
								out.write(tag.getBytes(StandardCharsets.UTF_8));
								out.write(buffer, 0, n);
							}
						} catch (IOException e) {
							// the client went away
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	/** Writes the text to the socket and reads the expected number of bytes of the answer. */
	public static String exchange(Socket socket, String text, int answerLength) throws IOException {
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[answerLength];
		while (answer.size() < answerLength) {
			int n = socket.getInputStream().read(buffer, 0, answerLength - answer.size());
			if (n < 0) {
				break;
			}
			answer.write(buffer, 0, n);
		}
		return answer.toString(StandardCharsets.UTF_8);
	}

	public static int freePort() throws IOException {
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

	public void setConfiguration(Proxy.Configuration.Builder configuration) {
		this.configuration = configuration.setLastUpdated(System.currentTimeMillis()).build();
	}

	public Recorded nextRecorded() throws InterruptedException {
		return recorded.poll(10, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws Exception {
		server.stop(0);
		for (AutoCloseable other : others) {
			other.close();
		}
	}
}
