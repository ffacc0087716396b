package com.zaldarex.proxy.tcp.fix;

import static com.zaldarex.proxy.tcp.LoopbackPeers.property;
import static org.junit.Assert.assertEquals;

import com.zaldarex.proxy.tcp.ProtocolProxyTestBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FIXForwardTest extends ProtocolProxyTestBase {

	/** A FIX message with BodyLength and CheckSum. */
	private static byte[] fix(String type, String target) {
		String body = "35=" + type + "\u000149=CLIENT\u000156=" + target + "\u0001";
		String message = "8=FIX.4.2\u00019=" + body.length() + "\u0001" + body;
		int sum = 0;
		for (byte b : message.getBytes(StandardCharsets.US_ASCII)) {
			sum += b;
		}
		return (message + String.format("10=%03d\u0001", sum % 256)).getBytes(StandardCharsets.US_ASCII);
	}

	/** Reads up to the end of the CheckSum field. */
	private static byte[] read(DataInputStream in) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		for (int fieldStart = 0;;) {
			byte b = in.readByte();
			message.write(b);
			if (b == 1) {
				if (message.toString(StandardCharsets.US_ASCII).startsWith("10=", fieldStart)) {
					return message.toByteArray();
				}
				fieldStart = message.size();
			}
		}
	}

	@Test
	public void framesMessagesRoutesByTagAndRecordsTheirTags() throws Exception {
		byte[] logon = fix("A", "SERVER"), order = fix("D", "STUB"), heartbeat = fix("0", "SERVER");
		assertRoutedWhole("fix", FIXForwardTest::read, request -> request, FIXForwardTest::read, property("56", "STUB"),
				logon, order, heartbeat);
		assertEquals("D", recorded(order).headers.getFirst("X-GH-35"));
	}
}
