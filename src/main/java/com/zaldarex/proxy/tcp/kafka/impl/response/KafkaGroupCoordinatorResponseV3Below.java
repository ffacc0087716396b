/*
 * Rewrites a group coordinator response for every API version other than 3 and 4 so the client
 * reaches the coordinator through the proxy. Fields are read by absolute index from the reader
 * index, which is never moved, then a new frame is built with the proxy host and mapped port in
 * place of the originals.
 */
package com.zaldarex.proxy.tcp.kafka.impl.response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public class KafkaGroupCoordinatorResponseV3Below implements KafkaGroupCoordinatorResponseModifier {

	/**
	 * Take a Group Coordinator response and modify it, changing the ip and port of the group coordinator to that of the
	 * proxy address. Throttle time ms and error message are only present for v1 and above.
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
		// skip messageSize
		indexOffset += 4;

		byte[] hostBytes = proxyHostName.getBytes(StandardCharsets.UTF_8);

		// Frame length counts the 4-byte size prefix, e.g. size 30 gives 34.
		int oldFramelength = messageSize + indexOffset;
		int correlationID = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 4;

		int throttle_time_ms = -1;
		// Version 0 carries neither throttle time nor error message.
		if (apiVersion > 0) {
			throttle_time_ms = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
			indexOffset += 4;
		}

		short errorCode = srcBuffer.getShort(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 2;

		short errorMessageLength = -1;
		String errorMessage = null;
		if (apiVersion > 0) {
			errorMessageLength = srcBuffer.getShort(srcBuffer.readerIndex() + indexOffset);
			indexOffset += 2;
			// A length of -1 marks a null string with no bytes following.
			if (errorMessageLength != -1) {
				errorMessage = srcBuffer.toString(srcBuffer.readerIndex() + indexOffset, errorMessageLength, StandardCharsets.UTF_8);
				indexOffset += errorMessageLength;
			}
		}

		int nodeId = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		indexOffset += 4;

		short hostLength = srcBuffer.getShort(srcBuffer.readerIndex() + indexOffset);

		// Skips the 2-byte length and the old host bytes, which are dropped.
		indexOffset = indexOffset + 2 + hostLength;

		int port = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
		// The port must be a map key, or unboxing the null throws.
		int proxyPort = destinationToProxyportMap.get(port);

		indexOffset += 4;

		// Only host bytes change size: old frame 40, host of 7 bytes, proxy host of 2 bytes gives
		// 35.
		int newFrameLength = oldFramelength - hostLength + hostBytes.length;
		ChannelBuffer destinationBuffer = srcBuffer.factory().getBuffer(newFrameLength);
		destinationBuffer.writeInt(newFrameLength - 4);

		destinationBuffer.writeInt(correlationID);

		if (apiVersion > 0) {
			destinationBuffer.writeInt(throttle_time_ms);
		}

		destinationBuffer.writeShort(errorCode);

		if (apiVersion > 0) {
			destinationBuffer.writeShort(errorMessageLength);
		}
		if (errorMessageLength != -1 && errorMessage != null) {
			destinationBuffer.writeBytes(errorMessage.getBytes());
		}

		destinationBuffer.writeInt(nodeId);

		destinationBuffer.writeShort((short) hostBytes.length);
		destinationBuffer.writeBytes(hostBytes);

		destinationBuffer.writeInt(proxyPort);

		// Copies whatever follows the port unchanged, up to the old frame end.
		destinationBuffer.writeBytes(srcBuffer, srcBuffer.readerIndex() + indexOffset, oldFramelength - indexOffset);

		return destinationBuffer;
	}

}
