package com.zaldarex.proxy.tcp.kafka.impl;

import com.zaldarex.proxy.tcp.kafka.impl.response.KafkaMetadataResponseModifier;
import com.zaldarex.proxy.tcp.kafka.impl.response.KafkaMetadataResponseVersion9;
import com.zaldarex.proxy.tcp.kafka.impl.response.KafkaMetadataResponseVersion9Below;

/**
 * Get a specific modifier based on the API version
 */
public class KafkaMetadataResponseModifierFactory {

	/**
	 * Get the modifier for a specific API Version
	 * 
	 * @param apiVersion
	 * @return
	 */
	public static KafkaMetadataResponseModifier getKafkaMetadataResponseModifier(int apiVersion) {
		// Versions 0 to 8 and negative values get the Version9Below modifier. Version 9 and every
		// higher version get the Version9 modifier.
		if (apiVersion < 9) {
			return new KafkaMetadataResponseVersion9Below();
		} else {
			return new KafkaMetadataResponseVersion9();
		}
	}

}
