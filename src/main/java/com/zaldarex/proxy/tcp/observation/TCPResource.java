/*
 * Describes a TCP forwarding endpoint as an observation resource: the constructor registers a tcp
 * context term and adds host, port, forward type and a connection-properties string as
 * tcp-prefixed properties, and getPropertyOrder lists those same four keys in a fixed order. The
 * connection-properties value is filled from FIX message properties only, and every other case
 * yields an empty string.
 */
package com.zaldarex.proxy.tcp.observation;

import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.impl.ForwardType;
import com.zaldarex.vie.comms.observation.Resource;

import java.util.ArrayList;
import java.util.List;

public class TCPResource extends com.zaldarex.vie.comms.observation.Resource {

	private static final String FIX_TAG_SENDERCOMPID = "49";
	private static final String FIX_TAG_TARGETCOMPID = "56";
	private static final String CONNECTION_PROPERTY_SENDER_COMP_ID = "SenderCompID";
	private static final String CONNECTION_PROPERTY_TARGET_COMP_ID = "TargetCompID";

	public TCPResource(String host, int port, ForwardType forwardType) {
		// With no message properties, the connection-properties value becomes the empty string.
		this(host, port, forwardType, null);
	}

	public TCPResource(String host, int port, ForwardType forwardType,
			MessageProperties msgProps) {
		this.addContextTermMapping("tcp", "http://jazz.net/ns/qm/rtcp/intercept/tcp#");
		this.addProperty("tcp:host",
				host);
		this.addProperty("tcp:port", "" + port);
		// forwardType must be non-null, since toString is called on it here.
		this.addProperty("tcp:type", forwardType.toString());
		this.addProperty("tcp:connectionProperties",
				createConnectionPropertiesValue(forwardType, msgProps));
	}

	@Override
	protected List<String> getPropertyOrder() {
		List<String> order = new ArrayList<>();
		order.add("tcp:host");
		order.add("tcp:port");
		order.add("tcp:type");
		order.add("tcp:connectionProperties");
		return order;
	}

	private String createConnectionPropertiesValue(ForwardType forwardType,
			MessageProperties msgProps) {
		if (msgProps == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (forwardType == ForwardType.FIX) {
			String sender = msgProps.getProperty(FIX_TAG_SENDERCOMPID);
			String target = msgProps.getProperty(FIX_TAG_TARGETCOMPID);
			if (sender != null) {
				sb.append(CONNECTION_PROPERTY_SENDER_COMP_ID).append("=")
						.append(sender);
			}
			if (target != null) {
				// The separator is written only when both IDs exist. For example, 49=A and 56=B
				// give "SenderCompID=A, TargetCompID=B", while only 56=B gives "TargetCompID=B".
				if (sender != null) {
					sb.append(", ");
				}
				sb.append(CONNECTION_PROPERTY_TARGET_COMP_ID).append("=")
						.append(target);
			}
		}
		return sb.toString();
	}

}
