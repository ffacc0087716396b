package com.zaldarex.proxy.tcp.kafka.impl;

import com.zaldarex.proxy.tcp.kafka.impl.response.KafkaGroupCoordinatorResponseModifier;
import com.zaldarex.proxy.tcp.kafka.impl.response.KafkaGroupCoordinatorResponseV3;
import com.zaldarex.proxy.tcp.kafka.impl.response.KafkaGroupCoordinatorResponseV3Below;
import com.zaldarex.proxy.tcp.kafka.impl.response.KafkaGroupCoordinatorResponseV4;

/**
 * Get a specific modifier based on the API version
 */
public class KafkaGroupCoordinatorResponseModifierFactory {

	/**
	 * Get the modifier for a specific API Version
	 * 
	 * @param apiVersion
	 * @return
	 */
	public static KafkaGroupCoordinatorResponseModifier getKafkaGroupCoordinatorResponseModifier(int apiVersion) {
		// Only versions 4 and 3 are matched exactly. Every other value, including 5 and above or
		// negatives, gets the V3Below modifier. Each call returns a new instance.
		if (apiVersion == 4) {
			return new KafkaGroupCoordinatorResponseV4();
		} else if (apiVersion == 3) {
			return new KafkaGroupCoordinatorResponseV3();
		} else {
			return new KafkaGroupCoordinatorResponseV3Below();
		}
	}

}
