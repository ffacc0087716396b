/*
 * Describes an intercepted TCP endpoint as an observation resource. Host, port and forwarding type
 * become resource properties under the tcp prefix. Caller-supplied message properties become a
 * comma-separated connection-properties value plus type-specific properties on the current
 * invocation. When no message properties are given, neither helper adds anything.
 */
package com.zaldarex.proxy.tcp.observation;

import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.impl.ForwardType;
import com.zaldarex.vie.comms.observation.Resource;

import java.util.ArrayList;
import java.util.List;

public class TCPResource extends Resource {

	/**
	 * The FIX keys are the raw tag keys looked up, and the next two constants are the labels
	 * written for them; the Kafka keys serve both as lookup keys and as labels.
	 */
	private final static String FIX_TAG_SENDERCOMPID = "49";
	private final static String FIX_TAG_TARGETCOMPID = "56";
	private final static String CONNECTION_PROPERTY_SENDER_COMP_ID = "SenderCompID";
	private final static String CONNECTION_PROPERTY_TARGET_COMP_ID = "TargetCompID";
	private final static String KAFKA_APIKEY = "api_key";
	private final static String KAFKA_CLIENTID = "ClientId";
	private final static String KAFKA_TOPIC = "Topic";
  
	/**
	 * Passes null message properties, so only host, port and type are set.
	 */
	public TCPResource (String host, int port, ForwardType forwardType)
	{
		this (host, port, forwardType, null);
	}

	public TCPResource (String host, int port, ForwardType forwardType, MessageProperties msgProps)
	{
		addContextTermMapping ("tcp", "http://jazz.net/ns/qm/rtcp/intercept/tcp#");
		addProperty ("tcp:host", host);
		addProperty ("tcp:port", ""+port);
		addProperty ("tcp:type", forwardType.toString());
		String msgProp = createConnectionPropertiesValue (forwardType, msgProps);
		// Connection properties are added only when at least one connection value was found, so a
		// FIX or Kafka resource with none of them gets none; the per-invocation properties are
		// added for every type that has them.
		if (!msgProp.isEmpty()) {
			addProperty ("tcp:connectionProperties", msgProp);
		}		
		addInvocationProperties (forwardType, msgProps);
	}

	/**
	 * Lists the resource-level keys in the order the constructor adds them; per-invocation keys
	 * are not included.
	 */
	@Override
	protected List<String> getPropertyOrder() {
		List<String> order = new ArrayList<> ();
		order.add ("tcp:host");
		order.add ("tcp:port");
		order.add ("tcp:type");
		order.add ("tcp:connectionProperties");
		return order;
	}

	/**
	 * Joins the values it finds as key=value pairs separated by ", ". For FIX, "49" = "A" and "56"
	 * = "B" give "SenderCompID=A, TargetCompID=B", and only "56" set gives "TargetCompID=B". Types
	 * other than FIX and the two Kafka types give "".
	 */
	private String createConnectionPropertiesValue (ForwardType forwardType, MessageProperties msgProps)
	{
		if (msgProps == null) return "";
		StringBuilder sb = new StringBuilder();
		if (forwardType == ForwardType.FIX) {
			String sender = msgProps.getProperty (FIX_TAG_SENDERCOMPID);
			String target = msgProps.getProperty (FIX_TAG_TARGETCOMPID);
			if (sender != null) sb.append(CONNECTION_PROPERTY_SENDER_COMP_ID).append("=").append(sender);
			if (target != null) {
				if (sender != null) sb.append(", ");
				sb.append(CONNECTION_PROPERTY_TARGET_COMP_ID).append("=").append(target);
			}
		}
		if (forwardType == ForwardType.KAFKA || forwardType == ForwardType.KAFKAS) {
			String apiKey = msgProps.getProperty (KAFKA_APIKEY);
			String clientId = msgProps.getProperty (KAFKA_CLIENTID);
			String topic = msgProps.getProperty (KAFKA_TOPIC);
			// Kafka values are written only when api_key is "0" (case-insensitively). For example,
			// api_key "0", ClientId "c" and Topic "t" yield "api_key=0, ClientId=c, Topic=t".
			if (apiKey != null && apiKey.equalsIgnoreCase("0")) {
				sb.append(KAFKA_APIKEY).append("=").append(apiKey + ", ");
				if (clientId != null) sb.append(KAFKA_CLIENTID).append("=").append(clientId + ", ");
				if (topic != null) sb.append(KAFKA_TOPIC).append("=").append(topic);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes to the inherited current invocation rather than to the resource; types without a
	 * case, FIX among them, add nothing.
	 */
	private void addInvocationProperties (ForwardType forwardType, MessageProperties msgProps)
	{
		if (msgProps == null) return;
		switch (forwardType)
		{
			case MQTT:
			case MQTTS:
				String mqttType = msgProps.getProperty("Type");
				if ("3".equals(mqttType)) {
					currentInvocation.addProperty("tcp:mqttTopic", msgProps.getProperty("Topic"));
				}
				break;
			case IMS:
			case IMSS:
			case IMSCONNECT:
			case IMSCONNECTS:
				// Message type and datastore are added even when absent, whereas the values below
				// are added only when present.
				currentInvocation.addProperty("tcp:imsMessageType", msgProps.getProperty("MessageType"));
				currentInvocation.addProperty("tcp:imsDatastore", msgProps.getProperty("DatastoreName"));
				String tranCode = msgProps.getProperty ("TranCode");
				if (tranCode != null) currentInvocation.addProperty("tcp:imsTranCode", tranCode);
				break;
			case IPIC:
			case IPICS:
				String program = msgProps.getProperty("Program");
				if (program != null) currentInvocation.addProperty("tcp:ipicProgram", program);
				String mirrorTransaction = msgProps.getProperty("Transaction");
				if (mirrorTransaction != null) currentInvocation.addProperty("tcp:ipicTransaction", mirrorTransaction);
				break;
			case KAFKA:
			case KAFKAS:
				String kafkaType = msgProps.getProperty (KAFKA_APIKEY);
				if ("0".equals(kafkaType)) {
					currentInvocation.addProperty("tcp:kafkaTopic", msgProps.getProperty(KAFKA_TOPIC));
				}
				break;
			default :
		}
	}
}
