package com.zaldarex.proxy.tcp;

import static com.zaldarex.proxy.tcp.LoopbackPeers.LOOPBACK;
import static com.zaldarex.proxy.tcp.LoopbackPeers.and;
import static com.zaldarex.proxy.tcp.LoopbackPeers.destination;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldarex.proxy.tcp.impl.TCPProxyImpl;
import com.zaldarex.vie.comms.LoopbackHttp.Request;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.Proxy.TCPRecordedEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/**
 * The protocol forwards as a user runs them: a forward of the protocol's type in registration.xml, a stub rule on a
 * message property and a recorder from the control server, and loopback destinations that read whole requests.
 */
public abstract class ProtocolProxyTestBase {

	/** Reads one whole message of the protocol; throws at the end of the stream. */
	public interface Reader {
		byte[] read(DataInputStream in) throws IOException;
	}

	/** The answer to a request, or null for none. */
	public interface Answer {
		byte[] answer(byte[] request);
	}

	/** A destination that keeps the requests it reads whole and writes the answer to each. */
	public static class Server {
		/**
		 * Filled by the connection threads and drained by next(). Requests to this destination are
		 * seen in arrival order.
		 */
		public final BlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
		public final int port;

		Server(ServerSocket serverSocket, Reader reader, Answer answer) {
			port = serverSocket.getLocalPort();
			// Daemon threads, so a blocked accept or read never keeps the JVM from exiting.
			daemon(() -> {
				while (true) {
					try {
						Socket socket = serverSocket.accept();
						daemon(() -> {
							try (Socket s = socket) {
								DataInputStream in = new DataInputStream(s.getInputStream());
								// Ends only by an IOException. The reader throws at the end of the
								// stream, and the socket is then closed.
								for (byte[] request;;) {
									requests.add(request = reader.read(in));
									byte[] reply = answer.answer(request);
									if (reply != null) {
										s.getOutputStream().write(reply);
									}
								}
							} catch (IOException e) {
								// the proxy closed the connection
							}
						});
					} catch (IOException e) {
						// accept fails once tearDown closes the server socket, which ends the
						// accept loop.
						return;
					}
				}
			});
		}

		private static void daemon(Runnable runnable) {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			thread.start();
		}

		public byte[] next() throws InterruptedException {
			// Returns null after 10 s without a request, which then fails assertArrayEquals.
			return requests.poll(10, TimeUnit.SECONDS);
		}
	}

	protected LoopbackPeers peers;
	private TCPProxyImpl proxy;
	private final List<AutoCloseable> closeables = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		peers = new LoopbackPeers();
		// Set before each test and cleared in tearDown so the value stays inside this test.
		System.setProperty("zaldarex.serverpoller.waitForRules", "10000");
	}

	@After
	public void tearDown() throws Exception {
		if (proxy != null) {
			proxy.stop();
		}
		for (AutoCloseable closeable : closeables) {
			closeable.close();
		}
		peers.close();
		System.clearProperty("zaldarex.serverpoller.waitForRules");
	}

	protected Server server(Reader reader, Answer answer) throws IOException {
		// Port 0 takes a free port on loopback. The socket is closed in tearDown.
		ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK));
		closeables.add(serverSocket);
		return new Server(serverSocket, reader, answer);
	}

	/** The forward attributes for type, bind port and destination port on loopback. */
	protected static String forward(String type, int bind, int destination) {
		return "type=\"" + type + "\" bind=\"" + LOOPBACK + ":" + bind + "\" destination=\"" + LOOPBACK + ":" + destination + "\"";
	}

	/** Serves a rule that routes messages to the server matching the condition to the stub, and records them all. */
	protected void rules(Server server, Proxy.Condition condition, Server stub) {
		peers.setConfiguration(Proxy.Configuration.newBuilder()
				.addStubs(LoopbackPeers.stub(and(destination(server.port), condition), "stub-1", stub.port))
				.addRecorders(peers.recorder(destination(server.port), "rec-1")));
	}

	protected void start(String... forwards) throws IOException {
		// -1 and null mean no HTTPS plain comms port and no certificate support.
		proxy = new TCPProxyImpl(peers.registration(null, forwards), -1, null);
		proxy.start();
	}

	/**
	 * Through a forward of the type, sends first, stubbed and second framed by send(..), where only stubbed meets the
	 * rule's condition: checks that each reaches its destination whole, and that the answers come back whole.
	 */
	protected void assertRoutedWhole(String type, Reader reader, Answer answer, Reader replyReader, Proxy.Condition condition,
			byte[] first, byte[] stubbed, byte[] second) throws Exception {
		Server server = server(reader, answer);
		Server stub = server(reader, answer);
		rules(server, condition, stub);
		int bind = LoopbackPeers.freePort();
		start(forward(type, bind, server.port));

		Socket client = client(bind);
		send(client, first, stubbed, second);
		// Each destination keeps its own queue, so order is checked per destination only: first
		// must reach the server before second.
		assertRequest(server, first);
		assertRequest(server, second);
		assertRequest(stub, stubbed);
		// The replies come from two destinations, so assertReplies ignores their order.
		assertReplies(client, replyReader, answer.answer(first), answer.answer(stubbed), answer.answer(second));
	}

	protected Socket client(int port) throws IOException {
		Socket socket = new Socket(LOOPBACK, port);
		// A 10 s read timeout turns a missing reply into a failure instead of a hang.
		socket.setSoTimeout(10000);
		closeables.add(socket);
		return socket;
	}

	/** Writes the messages in two writes, split in the middle of the last one, so that the proxy must frame them. */
	protected static void send(Socket socket, byte[]... messages) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] message : messages) {
			all.write(message);
		}
		byte[] bytes = all.toByteArray();
		// Example: messages of 10, 20 and 30 bytes give 60 bytes and split 60 - 15 = 45, so the
		// first write ends inside the third. A last message of one byte gives split = length and
		// an empty second write. No messages at all throws.
		int split = bytes.length - messages[messages.length - 1].length / 2;
		OutputStream out = socket.getOutputStream();
		out.write(bytes, 0, split);
		out.flush();
		// Makes it likely that the proxy reads the first part alone before the rest arrives.
		Thread.sleep(200);
		out.write(bytes, split, bytes.length - split);
	}

	/** Reads count whole replies and checks that they are the expected ones, in any order. */
	protected static void assertReplies(Socket socket, Reader reader, byte[]... expected) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		List<String> replies = new ArrayList<>();
		List<String> expectedReplies = new ArrayList<>();
		for (byte[] reply : expected) {
			replies.add(Arrays.toString(reader.read(in)));
			expectedReplies.add(Arrays.toString(reply));
		}
		// Sorting both lists of strings compares them regardless of order, duplicates included.
		replies.sort(null);
		expectedReplies.sort(null);
		assertEquals(expectedReplies, replies);
	}

	/** The recorder request that carried the message from the client as one DATA event. */
	protected Request recorded(byte[] message) throws InterruptedException {
		// Waits up to 10 s for one match. A body that is not a RecordedEvent counts as no match.
		// The data must equal the whole message, so a message recorded in pieces is not found.
		List<Request> found = peers.control.await(r -> {
			try {
				TCPRecordedEvent event = Proxy.RecordedEvent.parseFrom(r.body).getTcpRecordedEvent();
				return r.path.endsWith("recorder") && event.getDataDirection() == TCPRecordedEvent.DataDirection.FROM_CLIENT
						&& Arrays.equals(message, event.getData().toByteArray());
			} catch (IOException e) {
				return false;
			}
		}, 1, 10000);
		assertFalse("no DATA event recorded for " + new String(message), found.isEmpty());
		return found.get(0);
	}

	protected static void assertRequest(Server server, byte[] expected) throws InterruptedException {
		assertArrayEquals(expected, server.next());
	}
}
