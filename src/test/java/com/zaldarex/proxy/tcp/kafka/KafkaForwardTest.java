package com.zaldarex.proxy.tcp.kafka;

import static com.zaldarex.proxy.tcp.LoopbackPeers.LOOPBACK;
import static com.zaldarex.proxy.tcp.LoopbackPeers.freePort;

import com.zaldarex.proxy.tcp.ProtocolProxyTestBase;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class KafkaForwardTest extends ProtocolProxyTestBase {

	/** Metadata request v9 (flexible): header with client id, no topics, three flags. */
	private static final byte[] METADATA_REQUEST = ByteBuffer.allocate(26).putInt(22).putShort((short) 3).putShort((short) 9)
			.putInt(7).putShort((short) 6).put("client".getBytes(StandardCharsets.US_ASCII)).put(new byte[] { 0, 0, 1, 0, 0, 0 }).array();

	/** Metadata response v9 listing two brokers on the host, then the rest of the response. */
	private static byte[] metadataResponse(String host, int port1, int port2) {
		byte[] name = host.getBytes(StandardCharsets.US_ASCII);
		// The sizes are size 4; correlation id, header tags, throttle and broker count 10; each
		// broker 11 plus its host; and the tail 11. For "localhost" this is 65 bytes.
		ByteBuffer response = ByteBuffer.allocate(4 + 10 + 2 * (11 + name.length) + 11);
		// Compact arrays and strings store length + 1, so 3 means two brokers.
		response.putInt(response.capacity() - 4).putInt(7).put((byte) 0).putInt(0).put((byte) 3);
		for (int port : new int[] { port1, port2 }) {
			response.putInt(port == port1 ? 1 : 2).put((byte) (name.length + 1)).put(name).putInt(port).put((byte) 0).put((byte) 0);
		}
		return response.put((byte) 0).putInt(1).put((byte) 1).putInt(Integer.MIN_VALUE).put((byte) 0).array();
	}

	/** Metadata request v0: header with client id, no topics. */
	private static final byte[] METADATA_REQUEST_V0 = ByteBuffer.allocate(24).putInt(20).putShort((short) 3).putShort((short) 0)
			.putInt(0).putShort((short) 6).put("client".getBytes(StandardCharsets.US_ASCII)).putInt(0).array();

	/** Metadata response v0 listing two brokers on the host (v0 brokers have no rack), and no topics. */
	private static byte[] metadataResponseV0(String host, int port1, int port2) {
		byte[] name = host.getBytes(StandardCharsets.US_ASCII);
		// The sizes are size 4, correlation id and broker count 8, each broker 10 plus its host,
		// and the topic count 4.
		ByteBuffer response = ByteBuffer.allocate(4 + 8 + 2 * (10 + name.length) + 4);
		response.putInt(response.capacity() - 4).putInt(0).putInt(2);
		for (int port : new int[] { port1, port2 }) {
			response.putInt(port == port1 ? 1 : 2).putShort((short) name.length).put(name).putInt(port);
		}
		return response.putInt(0).array();
	}

	/** FindCoordinator request (api key 10) v4 (flexible: a key array, groups "g" and "h"), v3 (flexible) or v0, for group "g". */
	private static byte[] findCoordinatorRequest(int version) {
		// In v4 the bytes are header tags, key type, then a compact array of "g" and "h"; in v3,
		// header tags, compact "g", then key type; and in v0, an int16-length "g".
		byte[] body = version == 4 ? new byte[] { 0, 0, 3, 2, 'g', 2, 'h', 0 }
				: version == 3 ? new byte[] { 0, 2, 'g', 0, 0 } : new byte[] { 0, 1, 'g' };
		ByteBuffer request = ByteBuffer.allocate(20 + body.length);
		// The correlation id is set to the version, so the stub broker's response can carry it
		// back without reading the body.
		request.putInt(request.capacity() - 4).putShort((short) 10).putShort((short) version).putInt(version)
				.putShort((short) 6).put("client".getBytes(StandardCharsets.US_ASCII));
		return request.put(body).array();
	}

	/**
	 * FindCoordinator response v4 (coordinators for "g", error message "NONE", and "h", a null error message), v3 (a null
	 * error message) or v0 naming the host and port.
	 */
	private static byte[] findCoordinatorResponse(int version, String host, int port) {
		byte[] name = host.getBytes(StandardCharsets.US_ASCII);
		// v4 holds two coordinators and so two host names; v3 and v0 hold one.
		ByteBuffer response = ByteBuffer.allocate((version == 4 ? 49 + name.length : version == 3 ? 26 : 20) + name.length);
		response.putInt(response.capacity() - 4).putInt(version);
		if (version == 4) {
			response.put((byte) 0).putInt(0).put((byte) 3).put((byte) 2).put((byte) 'g').putInt(1).put((byte) (name.length + 1))
					.put(name).putInt(port).putShort((short) 0).put((byte) 5).put("NONE".getBytes(StandardCharsets.US_ASCII))
					.put((byte) 0).put((byte) 2).put((byte) 'h').putInt(1).put((byte) (name.length + 1)).put(name).putInt(port)
					.putShort((short) 0).put((byte) 0).put((byte) 0).put((byte) 0);
		} else if (version == 3) {
			response.put((byte) 0).putInt(0).putShort((short) 0).put((byte) 0).putInt(1).put((byte) (name.length + 1)).put(name)
					.putInt(port).put((byte) 0);
		} else {
			response.putShort((short) 0).putInt(1).putShort((short) name.length).put(name).putInt(port);
		}
		return response.array();
	}

	private static byte[] read(DataInputStream in) throws IOException {
		int size = in.readInt();
		// The Kafka size prefix excludes its own 4 bytes, so size bytes follow.
		return ByteBuffer.allocate(4 + size).putInt(size).put(in.readNBytes(size)).array();
	}

	@Test
	public void metadataAndFindCoordinatorResponsesAdvertiseTheProxysForwards() throws Exception {
		// the cluster: broker 1 answers, broker 2 is only advertised
		int broker2 = freePort(), bind1 = freePort(), bind2 = freePort();
		int[] broker1Port = new int[1], advertised = { broker2 };
		// request[5] is the low byte of the api key (3 is Metadata) and request[7] the low byte of
		// the version.
		Server broker1 = server(KafkaForwardTest::read, request -> request[5] == 3 ? (request[7] == 0
				? metadataResponseV0(LOOPBACK, broker1Port[0], broker2) : metadataResponse(LOOPBACK, broker1Port[0], advertised[0]))
				: findCoordinatorResponse(request[7], LOOPBACK, request[7] == 4 ? broker1Port[0] : broker2));
		broker1Port[0] = broker1.port;
		peers.setConfiguration(Proxy.Configuration.newBuilder());
		// Each forward binds a local port for one broker, and advertised broker addresses are
		// expected to be replaced by these binds.
		start("type=\"kafka\" bind=\"localhost:" + bind1 + "\" destination=\"" + LOOPBACK + ":" + broker1.port + "\"",
				"type=\"kafka\" bind=\"localhost:" + bind2 + "\" destination=\"" + LOOPBACK + ":" + broker2 + "\"");

		Socket client = client(bind1);
		send(client, METADATA_REQUEST);
		assertRequest(broker1, METADATA_REQUEST);
		assertReplies(client, KafkaForwardTest::read, metadataResponse("localhost", bind1, bind2));
		send(client, METADATA_REQUEST_V0);
		assertRequest(broker1, METADATA_REQUEST_V0);
		assertReplies(client, KafkaForwardTest::read, metadataResponseV0("localhost", bind1, bind2));
		for (int version : new int[] { 4, 3, 0 }) {
			send(client, findCoordinatorRequest(version));
			assertRequest(broker1, findCoordinatorRequest(version));
			// The expected coordinator is the forward for the broker the stub named: bind1 for v4,
			// bind2 otherwise.
			assertReplies(client, KafkaForwardTest::read, findCoordinatorResponse(version, "localhost", version == 4 ? bind1 : bind2));
		}
		// a broker that has no forward: the response cannot be rewritten and goes to the client as the broker sent it
		advertised[0] = freePort();
		send(client, METADATA_REQUEST);
		assertRequest(broker1, METADATA_REQUEST);
		assertReplies(client, KafkaForwardTest::read, metadataResponse(LOOPBACK, broker1.port, advertised[0]));
	}
}
