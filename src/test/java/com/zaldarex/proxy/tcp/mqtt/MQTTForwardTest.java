/*
 * Checks the MQTT forward with hand-built packets: a CONNECT and two QoS 1 PUBLISHes are passed to
 * the base class's assertRoutedWhole with a one-packet reader for each side and an answer function
 * that stands in for the broker. Afterwards the records for the CONNECT and the real PUBLISH are
 * checked for the client id, user name and topic.
 */
package com.zaldarex.proxy.tcp.mqtt;

import static com.zaldarex.proxy.tcp.LoopbackPeers.property;
import static org.junit.Assert.assertEquals;

import com.zaldarex.proxy.tcp.ProtocolProxyTestBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MQTTForwardTest extends ProtocolProxyTestBase {

	/** A control packet: the first header byte, then the remaining length (under 128) and the variable part. */
	private static byte[] packet(int header, Object... fields) throws IOException {
		ByteArrayOutputStream variable = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(variable);
		// Strings go out as writeUTF writes them, a two-byte length followed by the bytes, and
		// each Integer goes out as one byte.
		for (Object field : fields) {
			if (field instanceof String) {
				out.writeUTF((String) field);
			} else {
				out.writeByte((Integer) field);
			}
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(header);
		// A single byte for the remaining length only works below 128, because MQTT uses the top
		// bit to mark that the length continues.
		packet.write(variable.size());
		variable.writeTo(packet);
		return packet.toByteArray();
	}

	private static byte[] read(DataInputStream in) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(in.readUnsignedByte());
		// Reads back the one-byte remaining length that packet writes, then exactly that many
		// bytes.
		int length = in.readUnsignedByte();
		packet.write(length);
		packet.write(in.readNBytes(length));
		return packet.toByteArray();
	}

	/** CONNACK to CONNECT, PUBACK with its packet id to a QoS 1 PUBLISH. */
	private static byte[] answer(byte[] request) {
		if (request[0] == 0x10) {
			return new byte[] { 0x20, 2, 0, 0 };
		}
		// request[3] is the low byte of the topic length, so the packet id follows the header
		// byte, the length byte, the two topic-length bytes and the topic: for "real/topic" that
		// is 4 + 10 = 14, giving the bytes 0, 1.
		int id = 4 + request[3];
		return new byte[] { 0x40, 2, request[id], request[id + 1] };
	}

	@Test
	public void framesPacketsRoutesByTopicAndRecordsTheClient() throws Exception {
		// MQTT 3.1.1: protocol "MQTT", level 4, flags user name + clean session, keep-alive 60
		byte[] connect = packet(0x10, "MQTT", 4, 0x82, 0, 60, "client-1", "alice");
		byte[] publish = packet(0x32, "real/topic", 0, 1, 120);
		byte[] stubbed = packet(0x32, "stub/topic", 0, 2, 121);
		assertRoutedWhole("mqtt", MQTTForwardTest::read, MQTTForwardTest::answer, MQTTForwardTest::read,
				property("Topic", "stub/topic"), connect, stubbed, publish);
		assertEquals("client-1", recorded(connect).headers.getFirst("X-GH-ClientID"));
		assertEquals("alice", recorded(connect).headers.getFirst("X-GH-UserName"));
		assertEquals("real/topic", recorded(publish).headers.getFirst("X-GH-Topic"));
	}
}
