package com.zaldarex.proxy.tcp.kafka.impl.response;

import com.zaldarex.proxy.tcp.kafka.impl.util.KafkaReaderUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Rewrites a group coordinator response that uses compact strings and one-byte tag sections after
 * the header and at the end.
 */
public class KafkaGroupCoordinatorResponseV3 implements KafkaGroupCoordinatorResponseModifier {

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
		int tag = -1;
		// The header tag section is read as a single byte. That byte is its whole encoding when it
		// carries no tagged fields.
		tag = srcBuffer.getByte(srcBuffer.readerIndex() + indexOffset);// 2.1 tag
		indexOffset++;

		int throttle_time_ms = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 4;

		short errorCode = srcBuffer.getShort(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 2;

		int errorMessageLength = -1;
		String errorMessage = null;
		// This is a compact nullable string: 0 means null, otherwise the value is the byte length
		// plus one. The pair holds the value and the offset just past the varint.
		Pair<Integer, Integer> varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
		errorMessageLength = varIntPair.getLeft();
		indexOffset = varIntPair.getRight();

		if (errorMessageLength != 0) {
			errorMessage = srcBuffer.toString(srcBuffer.readerIndex() + indexOffset, errorMessageLength - 1, StandardCharsets.UTF_8);
			indexOffset = indexOffset + errorMessageLength - 1;
		}

		int nodeId = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 4;

		// compact string: the varint holds the length plus one
		varIntPair = KafkaReaderUtil.readUnsignedVarInt(srcBuffer, indexOffset);
		int hostLength = varIntPair.getLeft();
		// Skip the hostLength - 1 host bytes. The old host is not written back.
		indexOffset = varIntPair.getRight() + hostLength - 1;

		int port = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		int proxyPort = destinationToProxyportMap.get(port);
		indexOffset += 4;

		int trailingTag = -1;
		trailingTag = srcBuffer.getByte(srcBuffer.readerIndex() + indexOffset);
		indexOffset++;

		// Only the host changes size. Example: a 13-byte host (varint 14) replaced by a 5-byte
		// proxy host shrinks the frame by 8. This holds while both lengths fit a one-byte varint,
		// which means hosts up to 126 bytes.
		int newFrameLength = oldFramelength - (hostLength - 1) + hostBytes.length;
		ChannelBuffer destinationBuffer = srcBuffer.factory().getBuffer(newFrameLength);
		destinationBuffer.writeInt(newFrameLength - 4);

		destinationBuffer.writeInt(correlationID);
		if (tag != -1) {
			destinationBuffer.writeByte(tag);
		}

		destinationBuffer.writeInt(throttle_time_ms);

		destinationBuffer.writeShort(errorCode);

		// The length is written back as read, so a null message (0) stays null with no bytes.
		KafkaReaderUtil.writeUnsignedVarInt(errorMessageLength, destinationBuffer);
		if (errorMessageLength != -1 && errorMessage != null) {
			destinationBuffer.writeBytes(errorMessage.getBytes());
		}

		destinationBuffer.writeInt(nodeId);

		KafkaReaderUtil.writeUnsignedVarInt(hostBytes.length + 1, destinationBuffer);
		destinationBuffer.writeBytes(hostBytes);

		destinationBuffer.writeInt(proxyPort);

		if (trailingTag != -1) {
			destinationBuffer.writeByte(trailingTag);
		}

		// Bytes after the trailing tag byte are copied unchanged.
		destinationBuffer.writeBytes(srcBuffer, srcBuffer.readerIndex() + indexOffset, oldFramelength - indexOffset);

		return destinationBuffer;
	}


}
