/*
 * Drives an ipic forward through ProtocolProxyTestBase. Each IPIC flow is an ASCII HTTP-style
 * header followed by a binary segment with EBCDIC ids, and the loopback servers read whole flows
 * with read and reply with answer. The client sends IS01 once and then two program calls on one
 * connection. The test checks that the client's IS02 carries the IS01 ids, that each destination
 * receives IS01 before its own call, that the STUBPROG call reaches the stub, and that the other
 * call's program is recorded.
 */
package com.zaldarex.proxy.tcp.cics;

import static com.zaldarex.proxy.tcp.LoopbackPeers.and;
import static com.zaldarex.proxy.tcp.LoopbackPeers.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldarex.proxy.tcp.ProtocolProxyTestBase;
import com.zaldarex.vie.comms.proxy.Proxy.Condition;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IPICForwardTest extends ProtocolProxyTestBase {

	/**
	 * IBM code page 037, an EBCDIC encoding, used for the ids and names inside segments; the flow
	 * headers stay US-ASCII.
	 */
	private static final Charset EBCDIC = Charset.forName("CP037");

	/** An IPIC flow: HTTP-style headers with Content-Length, then the segment. */
	private static byte[] flow(String firstLine, ByteBuffer segment) {
		// Content-Length is segment.position(), the number of bytes written so far, and only those
		// bytes are copied, so a segment buffer need not be full.
		byte[] headers = (firstLine + "\r\nContent-Type: application/vnd.ibm.cics.isc\r\nContent-Length: " + segment.position() + "\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII);
		return ByteBuffer.allocate(headers.length + segment.position()).put(headers).put(segment.array(), 0, segment.position()).array();
	}

	/** IS01, the capability exchange that sets up the session. */
	private static byte[] is01() {
		// 74 bytes in all: the length, code 1, an int, four 8-byte ids from offset 10, then fields
		// that end with six EBCDIC digits at offset 68, which fills the buffer exactly.
		ByteBuffer segment = ByteBuffer.allocate(74).putInt(74).putShort((short) 1).putInt(0);
		for (String id : new String[] { "NETWORK1", "CLIENT01", "NETWORK1", "CICSAPPL" }) {
			segment.put(id.getBytes(EBCDIC));
		}
		segment.putInt(1).put((byte) 0).put(new byte[15]).putInt(0).put((byte) 0).put((byte) 0).put("000001".getBytes(EBCDIC));
		return flow("POST /cics/ipic HTTP/1.1", segment);
	}

	/** IS43, a program call: sub-field 2 the program, 8 the transaction. */
	private static byte[] is43(String program, String transaction) {
		// 6 for the length and code, 8 fixed bytes, 11 for sub-field 2 (2-byte length, id byte,
		// 8-byte program), and 3 plus the transaction for sub-field 8. The program must therefore
		// be exactly 8 characters; TRN1 gives 32.
		ByteBuffer segment = ByteBuffer.allocate(6 + 8 + 11 + 3 + transaction.length());
		segment.putInt(segment.capacity()).putShort((short) 0x43).put(new byte[] { 0, 0, 1, 1, 0, 0, 0, 0 })
				.putShort((short) 11).put((byte) 2).put(program.getBytes(EBCDIC))
				.putShort((short) (3 + transaction.length())).put((byte) 8).put(transaction.getBytes(EBCDIC));
		return flow("POST /cics/ipic HTTP/1.1", segment);
	}

	private static byte[] read(DataInputStream in) throws IOException {
		ByteArrayOutputStream flow = new ByteArrayOutputStream();
		// Reads one byte at a time up to the blank line, then reads exactly Content-Length body
		// bytes (15 is the length of "Content-Length:"), so flows sent back to back on one stream
		// are split apart.
		while (!flow.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
			flow.write(in.readByte());
		}
		String headers = flow.toString(StandardCharsets.US_ASCII);
		int start = headers.indexOf("Content-Length:") + 15;
		flow.write(in.readNBytes(Integer.parseInt(headers.substring(start, headers.indexOf("\r\n", start)).trim())));
		return flow.toByteArray();
	}

	/** IS02 to IS01; a program call is answered with itself. */
	private static byte[] answer(byte[] request) {
		// IS01 is recognised by the start of its segment right after the blank line: the int 74,
		// written as bytes 0,0,0,'J', then code 1, as is01 writes them. Its answer is a 10-byte
		// segment with code 2.
		boolean is01 = new String(request, StandardCharsets.ISO_8859_1).contains("\r\n\r\n\0\0\0J\0\1");
		return is01 ? flow("HTTP/1.1 200 OK", ByteBuffer.allocate(10).putInt(10).putShort((short) 2).putInt(0)) : request;
	}

	private static Condition condition(Condition.Type type, String value) {
		return Condition.newBuilder().setType(type).setStringCondition(value).build();
	}

	@Test
	public void setsUpTheSessionWithEachDestinationAndRoutesByProgram() throws Exception {
		routesByTheRule(and(condition(Condition.Type.CICS_TYPE, "IPIC"),
				and(condition(Condition.Type.PROGRAM_NAME, "STUBPROG"), condition(Condition.Type.TRANSACTION, "*"))));
	}

	@Test
	public void routesByProgramAlone() throws Exception {
		routesByTheRule(and(condition(Condition.Type.CICS_TYPE, "IPIC"), condition(Condition.Type.PROGRAM_NAME, "STUBPROG")));
	}

	/** Sets up the session through an ipic forward with the stub rule given, then sends a call that stays and one it routes. */
	private void routesByTheRule(Condition rule) throws Exception {
		// Server and stub answer alike, so only the peer that receives a call shows where the call
		// was routed.
		Server server = server(IPICForwardTest::read, IPICForwardTest::answer);
		Server stub = server(IPICForwardTest::read, IPICForwardTest::answer);
		rules(server, rule, stub);
		int bind = freePort();
		start(forward("ipic", bind, server.port));

		Socket client = client(bind);
		send(client, is01());
		byte[] is02 = read(new DataInputStream(client.getInputStream()));
		assertTrue(new String(is02, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200 OK"));
		// The IS02 segment is taken as the last 74 bytes: the code at offset 4 must be 2, and the
		// 32 bytes from offset 22 must be the four ids sent in IS01.
		assertEquals(2, ByteBuffer.wrap(is02, is02.length - 74 + 4, 2).getShort());
		assertEquals("NETWORK1CLIENT01NETWORK1CICSAPPL", new String(is02, is02.length - 74 + 22, 32, EBCDIC));

		byte[] call = is43("BASEPROG", "TRN1"), stubbed = is43("STUBPROG", "TRN1");
		send(client, call, stubbed);
		// Each destination receives IS01 first and then only its own call, so the stub gets a
		// session of its own before the routed call.
		assertRequest(server, is01());
		assertRequest(server, call);
		assertRequest(stub, is01());
		assertRequest(stub, stubbed);
		assertReplies(client, IPICForwardTest::read, call, stubbed);
		// The record of the call that was not routed is found by its bytes, and it carries the
		// program name as a header.
		assertEquals("BASEPROG", recorded(call).headers.getFirst("X-GH-Program"));
	}
}
