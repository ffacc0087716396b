/*
 * Builds IMS Connect input messages in two layouts and runs them through an imsconnect forward
 * that has a TranCode routing rule. One layout is an LLLL-prefixed type 2 message with a 56-byte
 * IRM; the other is a type 1 message with control and user data headers. In each call only the
 * middle message has a tran code that matches the rule. The servers answer either with reply, a
 * chain of LL segments that ends at *CSMOKY*, read back by readReply, or with the request itself,
 * read back by readInput. Further tests cover which tran code wins when the header and the data
 * disagree.
 */
package com.zaldarex.proxy.tcp.imsconnect;

import static com.zaldarex.proxy.tcp.LoopbackPeers.property;
import static org.junit.Assert.assertEquals;

import com.zaldarex.proxy.tcp.ProtocolProxyTestBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IMSConnectForwardTest extends ProtocolProxyTestBase {

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/** A type 2 input message (LLLL, IRM of the SAMPL1 exit, one data segment, end of message). */
	private static byte[] input(String tranCode, String data) {
		// 4 for LLLL, 56 for the IRM, 12 for the data segment's LL, ZZ and 8-byte padded tran
		// code, then the data and a 4-byte end segment. This puts the IRM's tran code at offsets
		// 36 to 43 and the data at 72, which the tests and reply rely on.
		ByteBuffer message = ByteBuffer.allocate(4 + 56 + 12 + data.length() + 4);
		message.putInt(message.capacity()).putShort((short) 56).putShort((short) 0).put(ascii("*SAMPL1*")).putInt(0)
				.put(new byte[4]).put(ascii("CLIENT01")).put(new byte[4]).put(ascii(String.format("%-8s", tranCode)))
				.put(ascii("IMSA    ")).put(ascii("LTERM001"));
		// The data segment text begins with the tran code padded to 8, so the code appears both in
		// the IRM and in the data.
		message.putShort((short) (12 + data.length())).putShort((short) 0).put(ascii(String.format("%-8s", tranCode)))
				.put(ascii(data)).putInt(0x00040000);
		return message.array();
	}

	/**
	 * A type 1 input message (LLLL, header, control header flagging a user data header for IMSA, that header, then the
	 * data segments, each after the first behind a control header of its own that flags none).
	 */
	private static byte[] type1(String... data) {
		ByteArrayOutputStream segments = new ByteArrayOutputStream();
		segments.writeBytes(ByteBuffer.allocate(28).putShort((short) 28).putShort((short) 0).put(ascii("*SAMPL1*")).putInt(0)
				.put((byte) 0x80).put(new byte[3]).put(ascii("CLIENT01")).array());
		for (int i = 0; i < data.length; i++) {
			// A 32-byte control header whose byte 15 is 0x20 only for the first segment; only the
			// first is followed by the 184-byte header that names IMSA.
			segments.writeBytes(ByteBuffer.allocate(32).put(15, (byte) (i == 0 ? 0x20 : 0)).array());
			if (i == 0) {
				segments.writeBytes(ByteBuffer.allocate(184).putShort((short) 184).putShort((short) 0).put(ascii("IMSA    ")).array());
			}
			segments.writeBytes(ByteBuffer.allocate(4 + data[i].length()).putShort((short) (4 + data[i].length())).putShort((short) 0)
					.put(ascii(data[i])).array());
		}
		// The LLLL prefix counts its own 4 bytes, as readInput expects.
		return ByteBuffer.allocate(4 + segments.size()).putInt(4 + segments.size()).put(segments.toByteArray()).array();
	}

	private static byte[] readInput(DataInputStream in) throws IOException {
		// LLLL includes its own 4 bytes, so length - 4 more bytes are read and the prefix is put
		// back in front.
		int length = in.readInt();
		return ByteBuffer.allocate(length).putInt(length).put(in.readNBytes(length - 4)).array();
	}

	/** The exit's reply: LL segments up to the *CSMOKY* one. */
	private static byte[] reply(byte[] request) {
		// The request's data starts at 72, and its last 4 bytes are the end segment. For
		// input("IVTNO", "DISPLAY LAST1"), 89 bytes, this takes 13 bytes and gives REPLY TO
		// DISPLAY LAST1.
		byte[] text = ascii("REPLY TO " + new String(request, 72, request.length - 76, StandardCharsets.US_ASCII));
		return ByteBuffer.allocate(4 + text.length + 12).putShort((short) (4 + text.length)).putShort((short) 0).put(text)
				.putShort((short) 12).putShort((short) 0).put(ascii("*CSMOKY*")).array();
	}

	private static byte[] readReply(DataInputStream in) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Starts from an empty segment so the loop runs at least once. Each LL counts its own 2
		// bytes, and reading stops after the segment that holds *CSMOKY*.
		for (byte[] segment = new byte[0]; !new String(segment, StandardCharsets.US_ASCII).contains("*CSMOKY*");) {
			int length = in.readUnsignedShort();
			segment = ByteBuffer.allocate(length).putShort((short) length).put(in.readNBytes(length - 2)).array();
			reply.write(segment);
		}
		return reply.toByteArray();
	}

	@Test
	public void framesMessagesAndRepliesRoutesByTranCodeAndRecordsIt() throws Exception {
		byte[] first = input("IVTNO", "DISPLAY LAST1"), stubbed = input("STUBTRN", "STUB"), second = input("IVTNO", "DISPLAY LAST2");
		assertRoutedWhole("imsconnect", IMSConnectForwardTest::readInput, IMSConnectForwardTest::reply,
				IMSConnectForwardTest::readReply, property("TranCode", "STUBTRN"), first, stubbed, second);
		// The record of the first message carries its tran code and the datastore name from the
		// IRM, both without trailing spaces.
		assertEquals("IVTNO", recorded(first).headers.getFirst("X-GH-TranCode"));
		assertEquals("IMSA", recorded(first).headers.getFirst("X-GH-DatastoreName"));
	}

	@Test
	public void routesByTheTranCodeInTheDataWhenTheHeaderHasNone() throws Exception {
		byte[] stubbed = input("STUBTRN", "STUB");
		// Blanks the IRM tran code at offset 36, so STUBTRN remains only at the start of the data.
		System.arraycopy(ascii("        "), 0, stubbed, 36, 8);
		assertRoutedWhole("imsconnect", IMSConnectForwardTest::readInput, IMSConnectForwardTest::reply,
				IMSConnectForwardTest::readReply, property("TranCode", "STUBTRN"), input("IVTNO", "DISPLAY LAST1"), stubbed,
				input("IVTNO", "DISPLAY LAST2"));
	}

	@Test
	public void takesAFullTranCodeFromTheDataButNotALongerToken() throws Exception {
		// data "IVTNODSPX DATA" keeps the header's IVTNO; "IVTNODSP DATA" and "IVTNO    DATA" replace the header's code
		byte[] longer = input("IVTNODSP", "X DATA"), full = input("IVTNODSP", " DATA"), padded = input("IVTNO", " DATA");
		// Overwrites each IRM code so the header and the data disagree; of the three messages,
		// only full should end up with IVTNODSP and be routed.
		System.arraycopy(ascii("IVTNO   "), 0, longer, 36, 8);
		System.arraycopy(ascii("IVTNO   "), 0, full, 36, 8);
		System.arraycopy(ascii("IVTNODSP"), 0, padded, 36, 8);
		assertRoutedWhole("imsconnect", IMSConnectForwardTest::readInput, IMSConnectForwardTest::reply,
				IMSConnectForwardTest::readReply, property("TranCode", "IVTNODSP"), longer, full, padded);
	}

	@Test
	public void routesType1MessagesOfSeveralSegmentsAndShortTranCodes() throws Exception {
		// The stubbed message has two data segments and a 7-character tran code, STUBTRN, with no
		// padding.
		byte[] first = type1("IVTNO   DISPLAY LAST1"), stubbed = type1("STUBTRN", "STUB DATA");
		// The server echoes each request, so replies are read with readInput, the same as
		// requests.
		assertRoutedWhole("imsconnect", IMSConnectForwardTest::readInput, request -> request, IMSConnectForwardTest::readInput,
				property("TranCode", "STUBTRN"), first, stubbed, type1("IVTNO   DISPLAY LAST2"));
		// The datastore name comes from the user data header that type1 places after the first
		// control header.
		assertEquals("IMSA", recorded(stubbed).headers.getFirst("X-GH-DatastoreName"));
	}
}
