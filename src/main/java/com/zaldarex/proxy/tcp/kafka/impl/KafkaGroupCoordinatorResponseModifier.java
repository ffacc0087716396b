package com.zaldarex.proxy.tcp.kafka.impl;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Rewrites a GroupCoordinator response so the client is pointed at the proxy rather than the
 * broker.
 */
public class KafkaGroupCoordinatorResponseModifier {


	/**
	 * This method parses out a Kafka Group Coordinator Response and  
	 * replaces the existing address with the host address of the proxy. This is 
	 * used to force the Kafka client to continue to use the proxy. Outbound direction follows. 
	 *    
	 *  GroupCoordinator Response (Version: 0) => corrEl_id error_code coord_id coord_host coord_port
	 *   	corrEl_id --> INT32 - A Correlation Id given by the client
	 * 		error_code --> INT16
	 * 		coord_id --> INT32
	 * 		coord_host --> STRING - IP of the GroupCoordinator
	 * 		coord_port --> INT32 - port of the GroupCoordinator 
	 * 
	 * @param frame contains the format of the incoming stream
	 * @param apiVersion since the parsing depends on version, need this separately. 
	 *
	 */

	public static ChannelBuffer modifyGroupCoordinatorResponseWithProxyAddress(final ChannelBuffer frame,final short apiVersion, final String proxyHostName, final Map<Integer,Integer> portMap){
	
	     // Messagesize
   		int messageSize = frame.getInt(frame.readerIndex());
   		// All offsets are relative to readerIndex and read with get*, so the incoming frame is not
   		// consumed.
   		int indexOffset = 4;
   		byte[] hostBytes = proxyHostName.getBytes(StandardCharsets.UTF_8);
   		
   		// Includes the 4-byte size field. Example: a size of 40 makes a 44-byte frame.
   		int oldFramelength = messageSize+indexOffset;
   		
   		//Correlation ID
		int correlationID = frame.getInt(frame.readerIndex()+indexOffset);
		indexOffset+=4;
		
		int throttle_time_ms = -1;
		// Read Throttle time
		if (apiVersion > 0) {
			// Throttle time and error message are present only when apiVersion is above 0.
			throttle_time_ms = frame.getInt(frame.readerIndex()+indexOffset); 
			indexOffset += 4;
		}
		
		
		// Read Error Code
		short errorCode = frame.getShort(frame.readerIndex()+indexOffset);
		indexOffset += 2;
		
		
		// Read Error Message
		short errorMessageLength = -1;
		String errorMessage = null;
		
		if (apiVersion > 0) {
			errorMessageLength =  frame.getShort(frame.readerIndex()+indexOffset);
			indexOffset +=2;
			// A length of -1 means the error message is null and no bytes follow.
			if (errorMessageLength != -1){
				errorMessage = frame.toString(frame.readerIndex()+indexOffset,errorMessageLength,StandardCharsets.UTF_8);
				indexOffset +=errorMessageLength;
			}
		}
		
		// Broker information
		
		// nodeId
		int nodeId = frame.getInt(frame.readerIndex()+indexOffset);
		indexOffset +=4;
		
		// Host byte array
		short hostLength = frame.getShort(frame.readerIndex()+indexOffset);
		// The old host bytes are skipped, not read; only their length is needed.
		indexOffset = indexOffset + 2 + hostLength;
		
		// port
		int port = frame.getInt(frame.readerIndex()+indexOffset);
		// The broker port must be a key in portMap; otherwise the null result throws when it is
		// unboxed.
		int proxyPort = portMap.get(port);
		indexOffset += 4;
		
		// Example: a 44-byte frame with a 9-byte host and a 14-byte proxy host gives 49 bytes.
		int newFrameLength = oldFramelength - hostLength + hostBytes.length;
		
		
		// At this point we have extracted all broker details. We may have new hostname or a new port!!
		// Now construct response.
		ChannelBuffer destinationBuffer = frame.factory().getBuffer(newFrameLength);
		// The size field excludes its own 4 bytes.
		destinationBuffer.writeInt(newFrameLength-4);
		destinationBuffer.writeInt(correlationID);
		if (apiVersion > 0) {
			destinationBuffer.writeInt(throttle_time_ms);
		}
		
		destinationBuffer.writeShort(errorCode);
		if (apiVersion > 0) {
			destinationBuffer.writeShort(errorMessageLength);
		}
		if((errorMessageLength != -1) && (errorMessage != null) ) {
			destinationBuffer.writeBytes(errorMessage.getBytes(StandardCharsets.UTF_8));
		}
		destinationBuffer.writeInt(nodeId);
		destinationBuffer.writeShort((short)hostBytes.length);
		destinationBuffer.writeBytes(hostBytes);
		destinationBuffer.writeInt(proxyPort);
		
		// Copies any bytes after the port unchanged; with nothing left to copy, this writes zero
		// bytes.
		destinationBuffer.writeBytes(frame,frame.readerIndex()+indexOffset,oldFramelength-indexOffset);
		
		return destinationBuffer;
		
	}

}
