package com.zaldarex.proxy.tcp.kafka.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public class KafkaMetadataResponseModifier {

	private final static Logger log = LoggerFactory.getLogger(KafkaMetadataResponseModifier.class);

	/**
	 * This method parses out a Kafka MetaData Response to a Metadata request and replaces the existing address (dynamic
	 * hostname assigned by Kafka Broker) with the host address of the proxy. This is used to force the Kafka client to
	 * continue to use the proxy. Outbound direction follows.
	 * 
	 *  Metadata Response (Version: 0) => [brokers] [topic_metadata] 
	 *  	brokers => node_id host port 
	 *  		node_id => INT32 
	 *  		host => STRING 
	 *  		port => INT32 
	 *  	topic_metadata => topic_error_code topic
	 *  						partition_metadata
	 *  			topic_error_code => INT16 
	 *  			topic => STRING 
	 *  			partition_metadata => partition_error_code partition leader
	 *  										replicas isr
	 *  				partition_error_code => INT16 
	 *  				partition => INT32 
	 *  				leader => INT32 
	 *  				replicas => INT32 
	 *  				isr => INT32
	 * 
	 */

	public static ChannelBuffer modifyMetadataResponseWithProxyAddress(final ChannelBuffer srcBuffer,final Short apiVersion, final String proxyHostName, final Map<Integer,Integer> portMap){

		
		// Messagesize
		final int messageSize = srcBuffer.getInt(srcBuffer.readerIndex()); 
		int indexOffset = 4;
		
		// Offsets count from the start of the size field, so this is the whole frame. Example:
		// size 100 gives 104.
		final int oldFramelength = messageSize + indexOffset;
		
			int correlationID = srcBuffer.getInt(srcBuffer.readerIndex()+indexOffset); 
		indexOffset += 4;

			int throttle_time_ms = -1;
			// Read Throttle time
			if (apiVersion > 2) {
				// Throttle time is present only for versions above 2.
				throttle_time_ms = srcBuffer.getInt(srcBuffer.readerIndex()+indexOffset); 
				indexOffset += 4;
			}
			int brokerArrayLength = srcBuffer.getInt(srcBuffer.readerIndex()+indexOffset);
			indexOffset = indexOffset + 4;
			log.log(Level.DEBUG,"brokerArrayLength = "+brokerArrayLength);
			byte[] hostBytes = proxyHostName.getBytes(StandardCharsets.UTF_8);

			int newFrameLength = oldFramelength;
			//Broker information
			List<HashMap<String, Object>> brokerList = new ArrayList<HashMap<String, Object>>();
			for (int brokerNumber=1; brokerNumber <= brokerArrayLength; brokerNumber++) {
				HashMap<String, Object> brokerDetails = new HashMap<String, Object>();
				brokerList.add(brokerDetails);
				
				// node id
				int nodeID = srcBuffer.getInt(srcBuffer.readerIndex()+indexOffset); 
				brokerDetails.put("nodeID", nodeID);
				
				indexOffset += 4;			
				log.log(Level.DEBUG,"nodeID = "+nodeID);
					
				// hostname
	    		short hostLength =  srcBuffer.getShort(srcBuffer.readerIndex()+indexOffset);
	    		// Skip the INT16 length and the host bytes. The old host is not kept, because
	    		// every broker is given the proxy host.
	    		indexOffset = indexOffset + 2 + hostLength; 
	    		
	    		// Each broker host is swapped for the proxy host. Example: replacing an 8-byte
	    		// host with a 5-byte one shrinks the frame by 3 per broker.
	    		newFrameLength = newFrameLength-hostLength+hostBytes.length;
	    		
				log.log(Level.DEBUG,"hostLength = "+hostLength);
				//port
				int port = srcBuffer.getInt(srcBuffer.readerIndex()+indexOffset); 
				brokerDetails.put("port", port);
				indexOffset += 4;
				
				//rack: from version 1 on
				if (apiVersion > 0) {
					// Rack is a nullable INT16 string, present from version 1. A length of -1
					// means null with no bytes following.
					short rackLength = srcBuffer.getShort(srcBuffer.readerIndex()+indexOffset);
					brokerDetails.put("rackLength", rackLength);
					indexOffset += 2;
					if (rackLength != -1) {
						byte[] rackBytes = new byte[rackLength];
						srcBuffer.getBytes(srcBuffer.readerIndex()+indexOffset, rackBytes, 0, rackLength);
						brokerDetails.put("rackBytes", rackBytes);
						indexOffset += rackLength;
					}
				}
			}

			// At this point we have extracted all broker details. We may have new hostname or a new port!!
			// Now construct response.
			ChannelBuffer destinationBuffer = srcBuffer.factory().getBuffer(newFrameLength);
			// The size field excludes its own 4 bytes. Topic metadata after the brokers is
			// appended unchanged at the end.
			destinationBuffer.writeInt(newFrameLength-4);

			destinationBuffer.writeInt(correlationID);
			if (apiVersion > 2) {
				destinationBuffer.writeInt(throttle_time_ms);
			}
			
			destinationBuffer.writeInt(brokerArrayLength);
			for (HashMap<String, Object> brokerDetails : brokerList) {

				// Add the broker information, possible with a new hostname and/or port
				Integer nodeId = (Integer)brokerDetails.get("nodeID");
				destinationBuffer.writeInt(nodeId);
				destinationBuffer.writeShort((short)hostBytes.length);
				destinationBuffer.writeBytes(hostBytes);
				int brokerPort = (Integer)brokerDetails.get("port");
				// Unboxing throws NullPointerException when the broker port has no forwarding. The
				// decoder then forwards the original frame.
				int proxyPort = portMap.get(brokerPort);
				destinationBuffer.writeInt(proxyPort);

				if (apiVersion > 0) {
					short rackLength = (Short)brokerDetails.get("rackLength");
					destinationBuffer.writeShort(rackLength);
					if (rackLength != -1) {
						byte[] rackBytes = (byte[])brokerDetails.get("rackBytes");
						destinationBuffer.writeBytes(rackBytes);
					}
				}
			}
			
			// Write the remainder
			destinationBuffer.writeBytes(srcBuffer, srcBuffer.readerIndex()+indexOffset, oldFramelength-indexOffset); //Copy exists here!!
			//Everything is processed and can be sent for further processing.
			return destinationBuffer;
	}

}
