/*
 * Decides whether a connection, and optionally one of its messages, fits a single forwarding rule.
 * The constructor walks the rule's condition tree twice: once to find the first AND node that
 * pairs a HOST with a PORT, which gives the base destination address, and once to collect
 * CONNECTION_PROPERTY leaves into a name-to-value map. matches() first requires that base address
 * to equal the connection's. It then requires every collected entry to agree with the message's
 * value when the message has that property, or with the connection's value otherwise, with
 * address-valued names compared as socket addresses. Equality and hashing cover the activity id,
 * the base address and the map.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesMatcher;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the PropertiesMatcher interface.
 * 
 * The constructor identifies the base destination address for the rule from one of the conditions and caches all the extended property references.
 * 
 * The matches() method then checks the base destination address and all the conditions to see if there is a matching rule for the connection and message properties.
 */
public class ConnectionPropertiesMatcher implements PropertiesMatcher
{

	private final static Logger log = LoggerFactory.getLogger(ConnectionPropertiesMatcher.class.getName());

	protected final InetSocketAddress baseDestinationAddress;
	private final String activityId;
	/**
	 * Property name to required value; a repeated name keeps the last value put, and entries added
	 * through putPropertyMatch count the same as those taken from the condition tree.
	 */
	protected final Map<String, String> extendedProperties = new HashMap<String, String>();

	/**
	 * Creates an instance of this class for a given condition for a rule.
	 * 
	 * @param overallCondition
	 *            The root node of the condition tree for the rule.
	 * @param activityId
	 *            The activity id for the rule.
	 */
	public ConnectionPropertiesMatcher(Proxy.Condition overallCondition, String activityId)
	{
		// Null when no AND node pairs a HOST with a PORT; matches() then matches no connection.
		this.baseDestinationAddress = identifyBaseDestinationAddress(overallCondition);
		this.activityId = activityId;
		addExtendedProperties(overallCondition);
	}

	/**
	 * Only AND nodes are descended, so a CONNECTION_PROPERTY leaf below any other node type is
	 * never collected; the first subtree is visited before the second, so for a repeated property
	 * name the second subtree's value is kept.
	 */
	protected void addExtendedProperties(Proxy.Condition condition)
	{
		if (condition.getType() == Proxy.Condition.Type.CONNECTION_PROPERTY)
		{
			this.extendedProperties.put(condition.getPropertyName(), condition.getStringCondition());
		}

		if (condition.getType() == Proxy.Condition.Type.AND)
		{
			addExtendedProperties(condition.getFirstCondition());
			addExtendedProperties(condition.getSecondCondition());
		}
	}

	/**
	 * Depth-first search that stops at the first AND node whose two direct children are a HOST and
	 * a PORT in either order; any non-AND node gives null. For AND(AND(PORT 8080, HOST "h"),
	 * AND(HOST "g", PORT 9090)) the root's children are both AND, so the first subtree is
	 * searched, gives h:8080, and the second is never looked at.
	 */
	private InetSocketAddress identifyBaseDestinationAddress(Proxy.Condition condition)
	{
		if (condition.getType() == Proxy.Condition.Type.AND)
		{
			String destinationHost = null;
			int destinationPort = -1;

			Proxy.Condition firstCondition = condition.getFirstCondition();
			Proxy.Condition secondCondition = condition.getSecondCondition();

			if (firstCondition.getType() == Proxy.Condition.Type.HOST)
			{
				if (secondCondition.getType() == Proxy.Condition.Type.PORT)
				{
					destinationHost = firstCondition.getStringCondition();
					destinationPort = secondCondition.getIntCondition();
				}
			}
			else if (secondCondition.getType() == Proxy.Condition.Type.HOST)
			{
				if (firstCondition.getType() == Proxy.Condition.Type.PORT)
				{
					destinationHost = secondCondition.getStringCondition();
					destinationPort = firstCondition.getIntCondition();
				}
			}

			// A port of zero or less counts as no pair and the search carries on into the
			// children; a port above 65535 makes the InetSocketAddress constructor throw.
			if ((destinationHost != null) && (destinationPort > 0))
			{
				return new InetSocketAddress(destinationHost, destinationPort);
			}

			// The second subtree is searched only when the first gives nothing.
			InetSocketAddress baseDestinationAddress = identifyBaseDestinationAddress(firstCondition);

			if (baseDestinationAddress != null)
			{
				return baseDestinationAddress;
			}

			baseDestinationAddress = identifyBaseDestinationAddress(secondCondition);

			return baseDestinationAddress;
		}

		return null;
	}

	public InetSocketAddress getBaseDestinationAddress()
	{
		return this.baseDestinationAddress;
	}

	/**
	 * Adds or replaces one required value; because the map takes part in equals and hashCode,
	 * their results change too.
	 */
	public void putPropertyMatch(String propertyName, String propertyValue)
	{
		this.extendedProperties.put(propertyName, propertyValue);
	}

	/**
	 * Checks whether the given connection and message properties match this rule's base destination address and
	 * extended properties.
	 */
	public boolean matches(ConnectionProperties connectionProperties, MessageProperties messageProperties)
	{
		log.log(Level.DEBUG, "Matching rule: %s against %s", toString(), connectionProperties);

		// Uses InetSocketAddress.equals, which compares address and port when both sides are
		// resolved.
		if (this.baseDestinationAddress == null || !this.baseDestinationAddress.equals(connectionProperties.getBaseDestinationAddress()))
		{
			return false;
		}

		if (this.extendedProperties.isEmpty() == false)
		{
			for (Map.Entry<String, String> propertyTest : extendedProperties.entrySet())
			{
				String propertyName = propertyTest.getKey();
				String valueToMatch = propertyTest.getValue();
				// For address-valued names the configured value is read as host:port, e.g.
				// "backend:1414" gives host backend and port 1414, and is compared with the
				// connection's address of the same kind.
				if (SPECIAL_ADDRESS_PROPERTIES.contains(propertyName))
				{
					// Special case handling
					try
					{
						// A value with no colon makes the [1] index throw and a non-numeric port
						// makes parseInt throw; both land in the catch below, so the entry does
						// not stop the match.
						String host = valueToMatch.split(":")[0];
						String portString = valueToMatch.split(":")[1];
						InetSocketAddress addressToMatch = new InetSocketAddress(host, Integer.parseInt(portString));
						InetSocketAddress addressToTestAgainst = null;
						if ("destinationAddress".equals(propertyName))
						{
							addressToTestAgainst = connectionProperties.getDestinationAddress();
						}
						else if ("proxyAddress".equals(propertyName))
						{
							addressToTestAgainst = connectionProperties.getProxyAddress();
						}
						else if ("sourceAddress".equals(propertyName))
						{
							addressToTestAgainst = connectionProperties.getSourceAddress();
						}
						// When the connection has no such address, or the name is none of the
						// three handled here, the entry is passed over.
						if (addressToTestAgainst != null && !addressToTestAgainst.equals(addressToMatch))
						{
							return false;
						}
					}
					catch (Exception ex)
					{
						// Badly formed address in config is skipped
						ex.printStackTrace();
					}
				}
				else if (messageProperties != null && messageProperties.hasProperty(propertyName))
				{
					String observedValue = messageProperties.getProperty(propertyName);
					if (!valueToMatch.equals(observedValue))
					{
						return false;
					}
				}
				else
				{
					// When getProperty gives null, equals is false and the rule does not match.
					String observedValue = connectionProperties.getProperty(propertyName);
					if (!valueToMatch.equals(observedValue))
					{
						return false;
					}
				}

			}
		}

		// Reached when the base address matched and no entry disagreed, including when the map is
		// empty.
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((activityId == null) ? 0 : activityId.hashCode());
		result = prime * result + ((baseDestinationAddress == null) ? 0 : baseDestinationAddress.hashCode());
		result = prime * result + ((extendedProperties == null) ? 0 : extendedProperties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConnectionPropertiesMatcher other = (ConnectionPropertiesMatcher) obj;
		if (activityId == null)
		{
			if (other.activityId != null)
				return false;
		}
		else if (!activityId.equals(other.activityId))
			return false;
		if (baseDestinationAddress == null)
		{
			if (other.baseDestinationAddress != null)
				return false;
		}
		else if (!baseDestinationAddress.equals(other.baseDestinationAddress))
			return false;
		if (extendedProperties == null)
		{
			if (other.extendedProperties != null)
				return false;
		}
		else if (!extendedProperties.equals(other.extendedProperties))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "ConnectionPropertiesMatcher [baseDestinationAddress=" + baseDestinationAddress + ", activityId=" + activityId
				+ ", extendedProperties=" + extendedProperties + "]";
	}

	public String getActivityId()
	{
		return this.activityId;
	}

}
