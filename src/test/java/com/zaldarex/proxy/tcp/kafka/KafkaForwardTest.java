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
		ByteBuffer response = ByteBuffer.allocate(4 + 10 + 2 * (11 + name.length) + 11);
		response.putInt(response.capacity() - 4).putInt(7).put((byte) 0).putInt(0).put((byte) 3);
		for (int port : new int[] { port1, port2 }) {
			response.putInt(port == port1 ? 1 : 2).put((byte) (name.length + 1)).put(name).putInt(port).put((byte) 0).put((byte) 0);
		}
		return response.put((byte) 0).putInt(1).put((byte) 1).putInt(Integer.MIN_VALUE).put((byte) 0).array();
	}

	private static byte[] read(DataInputStream in) throws IOException {
		int size = in.readInt();
		return ByteBuffer.allocate(4 + size).putInt(size).put(in.readNBytes(size)).array();
	}

	@Test
	public void metadataResponseAdvertisesTheProxysForwards() throws Exception {
		// the cluster: broker 1 answers, broker 2 is only advertised
		int broker2 = freePort(), bind1 = freePort(), bind2 = freePort();
		int[] broker1Port = new int[1];
		Server broker1 = server(KafkaForwardTest::read, request -> metadataResponse(LOOPBACK, broker1Port[0], broker2));
		broker1Port[0] = broker1.port;
		peers.setConfiguration(Proxy.Configuration.newBuilder());
		start("type=\"kafka\" bind=\"localhost:" + bind1 + "\" destination=\"" + LOOPBACK + ":" + broker1.port + "\"",
				"type=\"kafka\" bind=\"localhost:" + bind2 + "\" destination=\"" + LOOPBACK + ":" + broker2 + "\"");

		Socket client = client(bind1);
		send(client, METADATA_REQUEST);
		assertRequest(broker1, METADATA_REQUEST);
		assertReplies(client, KafkaForwardTest::read, metadataResponse("localhost", bind1, bind2));
	}
}
