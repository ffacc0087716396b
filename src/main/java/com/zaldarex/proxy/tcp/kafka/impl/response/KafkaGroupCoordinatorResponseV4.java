package com.zaldarex.proxy.tcp.kafka.impl.response;

import com.zaldarex.proxy.tcp.kafka.impl.util.KafkaReaderUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Rewrites a response that carries a compact array of coordinators. Each coordinator gets the
 * proxy host and its mapped port.
 */
public class KafkaGroupCoordinatorResponseV4 implements KafkaGroupCoordinatorResponseModifier {

	/**
	 * Take a Group Coordinator response and modify it, changing the ip and port of the leader to that of the proxy address.
	 * 1. Parse Header. 1.1 The new length of header varies, since new Host string can have a longer or shorter length
	 * 2. Parse method specific fields (in case they exist). (But don't write them just yet). 3. Change Host field according
	 * to the new length of Hosts. 3.1 Parse return field and write. 4. Change Port field. 5. Change trailing tag_buffer
	 * parameter, if it exists.
	 * 
	 * @param srcBuffer
	 * @param apiVersion
	 * @param proxyHostName
	 * @param destinationToProxyportMap
	 * @return
	 */
	@Override
	public ChannelBuffer modifyGroupCoordinatorResponseWithProxyAddress(final ChannelBuffer srcBuffer,
			final short apiVersion, final String proxyHostName, final Map<Integer, Integer> destinationToProxyportMap) {
		int indexOffset = 0;

		int messageSize = srcBuffer.getInt(srcBuffer.readerIndex());

		indexOffset += 4;// skip messageSize

		byte[] hostBytes = proxyHostName.getBytes(StandardCharsets.UTF_8);// 3. Change Host field.

		int oldFramelength = messageSize + indexOffset;
		int correlationID = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 4;
		int tag = srcBuffer.getByte(srcBuffer.readerIndex() + indexOffset);// 2.1 tag
		indexOffset++;

		int throttle_time_ms = -1;
		throttle_time_ms = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 4;

		Pair<Integer, Integer> varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
		// A compact array stores the count plus one and is written back unchanged. A null array
		// (0) gives length -1, so the loop does not run.
		int arrayLength = varIntPair.getLeft();
		indexOffset = varIntPair.getRight();

		int length = arrayLength - 1;
		List<HashMap<String, Object>> coordinatorList = new ArrayList<>();

		int newFrameLength = oldFramelength;

		for (int coordinatorNumber = 1; coordinatorNumber <= length; coordinatorNumber++) {

			HashMap<String, Object> coordinatorDetails = new HashMap<>();
			coordinatorList.add(coordinatorDetails);

			varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
			int keyLength = varIntPair.getLeft();
			indexOffset = varIntPair.getRight();

			// The key and error message are written back with their own lengths, so only the host
			// changes newFrameLength.
			String key = srcBuffer.toString(srcBuffer.readerIndex() + indexOffset, keyLength - 1, StandardCharsets.UTF_8);
			coordinatorDetails.put("key", key);
			indexOffset = indexOffset + keyLength - 1;

			int nodeID = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
			coordinatorDetails.put("nodeID", nodeID);
			indexOffset += 4;

			varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
			int hostLength = varIntPair.getLeft();
			indexOffset = varIntPair.getRight() + hostLength - 1;

			// Per coordinator, the old host bytes are removed and the proxy host bytes added.
			// Example: a 10-byte host replaced by a 5-byte one shrinks the frame by 5 each.
			newFrameLength = newFrameLength - (hostLength - 1) + hostBytes.length;

			int port = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
			// The port is mapped during parsing, so an unmapped port throws NullPointerException
			// before anything is written.
			int proxyPort = destinationToProxyportMap.get(port);
			coordinatorDetails.put("proxyPort", proxyPort);
			indexOffset += 4;

			short errorCode = srcBuffer.getShort(srcBuffer.readerIndex() + indexOffset);
			coordinatorDetails.put("errorCode", errorCode);
			indexOffset += 2;

			// errorMessage
			varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
			int errorMessageLength = varIntPair.getLeft();
			indexOffset = varIntPair.getRight();

			// a null error message (length 0) has no bytes and stays null
			if (errorMessageLength != 0) {
				String errorMessage = srcBuffer.toString(srcBuffer.readerIndex() + indexOffset, errorMessageLength - 1, StandardCharsets.UTF_8);
				coordinatorDetails.put("errorMessage", errorMessage);

				indexOffset = indexOffset + errorMessageLength - 1;
			}

			// The per-coordinator tag section is read as one byte and written back as a varint.
			// For values 0 to 127 that varint is the same single byte.
			int coordinatorTag = srcBuffer.getByte(srcBuffer.readerIndex() + indexOffset);
			coordinatorDetails.put("tag_buffer", coordinatorTag);
			indexOffset++;
		}

		ChannelBuffer destinationBuffer = srcBuffer.factory().getBuffer(newFrameLength);
		destinationBuffer.writeInt(newFrameLength - 4);

		destinationBuffer.writeInt(correlationID);
		// The header tag byte is written back as read.
		destinationBuffer.writeByte(tag);

		destinationBuffer.writeInt(throttle_time_ms);
		KafkaReaderUtil.writeUnsignedVarInt(arrayLength, destinationBuffer);

		for (HashMap<String, Object> coordinatorDetails : coordinatorList) {
			byte[] key = ((String) coordinatorDetails.get("key")).getBytes();
			KafkaReaderUtil.writeUnsignedVarInt(key.length + 1, destinationBuffer);
			destinationBuffer.writeBytes(key);

			int nodeId = (int) coordinatorDetails.get("nodeID");
			destinationBuffer.writeInt(nodeId);

			KafkaReaderUtil.writeUnsignedVarInt(hostBytes.length + 1, destinationBuffer);
			destinationBuffer.writeBytes(hostBytes);

			int proxyPort = (int) coordinatorDetails.get("proxyPort");
			destinationBuffer.writeInt(proxyPort);

			destinationBuffer.writeShort((short) coordinatorDetails.get("errorCode"));

			String errorMessage = (String) coordinatorDetails.get("errorMessage");
			KafkaReaderUtil.writeUnsignedVarInt(errorMessage == null ? 0 : errorMessage.getBytes().length + 1, destinationBuffer);
			if (errorMessage != null) {
				destinationBuffer.writeBytes(errorMessage.getBytes());
			}

			KafkaReaderUtil.writeUnsignedVarInt((int) coordinatorDetails.get("tag_buffer"), destinationBuffer);
		}
		// Bytes after the last coordinator are copied unchanged.
		destinationBuffer.writeBytes(srcBuffer, srcBuffer.readerIndex() + indexOffset, oldFramelength - indexOffset);

		return destinationBuffer;
	}


}
