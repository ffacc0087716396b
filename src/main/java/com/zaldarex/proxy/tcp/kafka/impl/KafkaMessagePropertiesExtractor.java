package com.zaldarex.proxy.tcp.kafka.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public class KafkaMessagePropertiesExtractor implements PropertiesExtractor {

	private final static Logger log = LoggerFactory.getLogger(KafkaMessagePropertiesExtractor.class);
	

	/**
	 * Extracts various properties from a given Kafka message. If 'direction' is FALSE then the message is from server to
	 * client so we don't extract anything. Otherwise we process what we know so far - see section below.
	 */
	@Override
	public MessageProperties extractProperties(ChannelBuffer buffer, Boolean direction, ConnectionProperties connectionProperties)
			throws Exception {
		
		
		// Not interested in processing responses back to the client!!
		try{
			if (direction.equals(Boolean.TRUE)) {
				
			    // Offsets count the 4-byte size prefix at the start of the buffer, so the api key
			    // is at 4, the version at 6, the correlation id at 8 and the client id length at
			    // 12.
			    final short apiKey = buffer.getShort(4);
			    
				// Currently, handle only if APIKey = 0 (Produce)
				if (apiKey == 0) {
					final short version = buffer.getShort(6);
					final Map<String, String> properties = new HashMap<>();
					properties.put("api_key", String.valueOf(apiKey));
					
	
					// ClientID
					final short cIdLen = buffer.getShort(12);
					properties.put("ClientId", buffer.toString(14, cIdLen, StandardCharsets.UTF_8));
	
					// First byte after the client id, e.g. a 5-byte id gives 14 + 5 = 19.
					int currentIndex = 14 + cIdLen;
	
					// transactional ID: Introduced in version 3.
					if (version > 2) {
						final short tIdLen = buffer.getShort(currentIndex);
						// A length of -1 marks a null transactional id with no bytes after it, so
						// only the 2-byte length is skipped.
						currentIndex = currentIndex + 2 + (tIdLen == -1 ? 0 : tIdLen);
					}
	
					// acks and timeout
					currentIndex += 6;
	
					// A count of zero or less leaves Topic out of the properties.
					final int topicsLen = buffer.getInt(currentIndex);
					currentIndex += 4;
	
					// Only the first topic is extracted; its partition data is not parsed
					if (topicsLen > 0) {
						final int topicLength = buffer.getShort(currentIndex);
						currentIndex += 2;
						properties.put("Topic", buffer.toString(currentIndex, topicLength, StandardCharsets.UTF_8));
						currentIndex += topicLength;
					}
					return new MessageProperties(properties);
					
				}			
					
			}
		}
		catch (Exception e) {
				log.log(Level.ERROR,e,"Unable to extract properties");
		}
		
		// Responses, non-Produce requests and read failures all end here with empty properties
		// instead of an exception.
		return new MessageProperties(Collections.emptyMap());
	}

}
