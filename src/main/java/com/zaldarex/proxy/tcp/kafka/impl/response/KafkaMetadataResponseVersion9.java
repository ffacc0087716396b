package com.zaldarex.proxy.tcp.kafka.impl.response;

import com.zaldarex.proxy.tcp.kafka.impl.util.KafkaReaderUtil;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Rewrites a flexible-version metadata response. Every broker gets the proxy host and the proxy
 * port mapped from its own port, and topic data is passed through.
 */
public class KafkaMetadataResponseVersion9 implements KafkaMetadataResponseModifier {
	private static final Logger log = LoggerFactory.getLogger(KafkaMetadataResponseVersion9.class);

	/**
	 * Take a metadata response and modify it, changing the ip and port of each broker to that of the proxy address. 1.
	 * Parse Header. 2. Parse brokerArray length field 2.1 The new length of header varies, since new Host strings can have
	 * longer or shorter lengths. 3. (for i=0; i<brokerArrayLength; ++i): 3.1 Parse method specific fields (in case they
	 * exist). (But don't write them just yet). 3.2 Change Host field according to the new length of Hosts. 3.3 Parse
	 * return field and write. 3.4 Change Port field and write to new frame. 3.5 Parse rest of fields after Port (generally,
	 * after the Port there is only tag_buffer) and write to dest-buffer 4. Parse remaining fields and write to dest buffer.
	 * 
	 * @param srcBuffer
	 * @param apiVersion
	 * @param proxyHostName
	 * @param destinationToProxyportMap
	 * @return
	 */
	@Override
	public ChannelBuffer modifyMetadataResponseWithProxyAddress(final ChannelBuffer srcBuffer,
			final Short apiVersion, final String proxyHostName, final Map<Integer, Integer> destinationToProxyportMap) {
		int indexOffset = 4;// 1. Parse Header. Skip the message size
		int oldFramelength = srcBuffer.getInt(srcBuffer.readerIndex()) + indexOffset;
		int correlationID = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);

		indexOffset += 4;
		int headerTagBuffer = -1;
		// The header tag buffer is read as a varint and rewritten from its value. It round-trips
		// exactly only when it holds no tagged fields (value 0).
		Pair<Integer, Integer> varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
		headerTagBuffer = varIntPair.getLeft();
		indexOffset = varIntPair.getRight();

		int throttle_time_ms = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 4;

		varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
		int brokerArrayLength = varIntPair.getLeft();
		indexOffset = varIntPair.getRight();

		// A compact array stores the count plus one. After the decrement this holds the broker
		// count, and the 1 is added back on write.
		brokerArrayLength--;

		log.log(Level.DEBUG, "brokerArrayLength = " + brokerArrayLength);
		// 2.1 Store the read result for later population
		byte[] newHostBytes = proxyHostName.getBytes(StandardCharsets.UTF_8);
		int newFrameLength = oldFramelength;

		List<HashMap<String, Object>> brokerList = new ArrayList<>();

		// 3. (for i=0; i<brokerArrayLength; ++i):
		for (int brokerNumber = 1; brokerNumber <= brokerArrayLength; brokerNumber++) {
			HashMap<String, Object> brokerDetails = new HashMap<>();
			brokerList.add(brokerDetails);
			// 3.1 Parse method specific fields (in case they exist). (But don't write them just yet).
			int nodeID = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
			brokerDetails.put("nodeID", nodeID);
			indexOffset += 4;
			log.log(Level.DEBUG, "nodeID = " + nodeID);

			// The host length is one unsigned byte holding the length plus one. Skipping
			// hostLength bytes passes that byte and the hostLength - 1 string bytes. This holds
			// for hosts up to 126 bytes, where the varint is one byte.
			int hostLength = srcBuffer.getUnsignedByte(srcBuffer.readerIndex() + indexOffset);
			indexOffset += hostLength;

			// Example: a 16-byte host (length byte 17) replaced by a 5-byte proxy host shrinks the
			// frame by 11 per broker.
			newFrameLength = newFrameLength - (hostLength - 1) + newHostBytes.length;

			log.log(Level.DEBUG, "hostLength = " + hostLength);

			int port = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
			brokerDetails.put("port", port);
			indexOffset += 4;

			// 3.3 rack: compact nullable string, the length byte holds the length plus one
			short rackLength = srcBuffer.getUnsignedByte(srcBuffer.readerIndex() + indexOffset);
			brokerDetails.put("rackLength", rackLength);
			indexOffset++;

			byte[] rackBytes = null;
			if (rackLength != 0) {
				rackBytes = new byte[rackLength - 1];
				srcBuffer.getBytes(srcBuffer.readerIndex() + indexOffset, rackBytes, 0, rackLength - 1);
				brokerDetails.put("rackBytes", rackBytes);
				indexOffset += rackLength - 1;
			}

			// tag_buffer
			varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
			int brokerTagBuffer = varIntPair.getLeft();
			brokerDetails.put("tag_buffer", brokerTagBuffer);
			indexOffset = varIntPair.getRight();
		}

		// 4. Parse remaining fields and write to dest buffer
		ChannelBuffer destinationBuffer = srcBuffer.factory().getBuffer(newFrameLength);

		destinationBuffer.writeInt(newFrameLength - 4);
		destinationBuffer.writeInt(correlationID);
		KafkaReaderUtil.writeUnsignedVarInt(headerTagBuffer, destinationBuffer);

		destinationBuffer.writeInt(throttle_time_ms);

		KafkaReaderUtil.writeUnsignedVarInt(brokerArrayLength + 1, destinationBuffer);

		for (HashMap<String, Object> brokerDetails : brokerList) {
			int nodeId = (int) brokerDetails.get("nodeID");
			destinationBuffer.writeInt(nodeId);
			// A single length byte matches the read side. It holds only for proxy host names under
			// 127 bytes.
			destinationBuffer.writeByte(newHostBytes.length + 1);
			destinationBuffer.writeBytes(newHostBytes);

			int brokerPort = (int) brokerDetails.get("port");
			int proxyPort = destinationToProxyportMap.get(brokerPort);
			destinationBuffer.writeInt(proxyPort);

			short rackLength = (short) brokerDetails.get("rackLength");
			// The rack length byte is written back unchanged, and 0 writes no bytes, which mirrors
			// the read.
			destinationBuffer.writeByte(rackLength);
			if (rackLength > 0) {
				byte[] rackBytes = (byte[]) brokerDetails.get("rackBytes");
				destinationBuffer.writeBytes(rackBytes);
			}

			KafkaReaderUtil.writeUnsignedVarInt((int) brokerDetails.get("tag_buffer"), destinationBuffer);
		}

		// Topics and all later fields are copied verbatim. Because indexOffset counts from the
		// size field, the remainder is oldFramelength - indexOffset bytes.
		destinationBuffer.writeBytes(srcBuffer, srcBuffer.readerIndex() + indexOffset, oldFramelength - indexOffset);

		return destinationBuffer;
	}

}
