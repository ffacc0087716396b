/*
 * Decides whether a proxy rule applies to a connection and message, adding wildcard filters for
 * CICS program and transaction names to the base matcher. addExtendedProperties copies
 * PROGRAM_NAME and TRANSACTION conditions into the inherited extendedProperties map under
 * "Program" and "Transaction". matches first compares the base destination address, then walks
 * each map entry: address entries are parsed and compared, and other entries are read from the
 * message when it has them, or else from the connection. Program and Transaction values go through
 * matchRegular, where a "*" at either end acts as a wildcard.
 */
package com.zaldarex.proxy.tcp.cics.ipic.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.zaldarex.proxy.tcp.impl.ConnectionPropertiesMatcher;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CICSIPICConnectionPropertiesMatcher extends ConnectionPropertiesMatcher
{

  /**
   * The property name used to determine the name of the program being called.
   */
  public static final String PROGRAM_FILTER = "Program";

  /**
   * The property name used to determine the name of the transaction being
   * called.
   */
  public static final String TRANSACTION_FILTER = "Transaction";

  private static final Logger log = LoggerFactory.getLogger(CICSIPICConnectionPropertiesMatcher.class.getName());

  Set<String> SPECIAL_FILTER_PROPERTIES = Collections
      .unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { PROGRAM_FILTER, TRANSACTION_FILTER })));

  public CICSIPICConnectionPropertiesMatcher(Proxy.Condition overallCondition, String activityId)
  {
    super(overallCondition, activityId);
  }


  /**
   * The base handling runs first; a later condition of the same type replaces an earlier one,
   * because the map keeps one value per key.
   */
  @Override
  protected void addExtendedProperties(Proxy.Condition condition)
  {
    super.addExtendedProperties(condition);
    if (condition.getType() == Proxy.Condition.Type.PROGRAM_NAME)
    {
      extendedProperties.put(PROGRAM_FILTER, condition.getStringCondition());
    }
    if (condition.getType() == Proxy.Condition.Type.TRANSACTION)
    {
      extendedProperties.put(TRANSACTION_FILTER, condition.getStringCondition());
    }
  }

  @Override
  public boolean matches(ConnectionProperties connectionProperties, MessageProperties messageProperties)
  {
    log.log(Level.DEBUG, "Matching rule: %s against %s", toString(), connectionProperties);

    // A different base destination rejects the rule before any property is examined; equals is
    // called on baseDestinationAddress, so it must not be null.
    if (!baseDestinationAddress.equals(connectionProperties.getBaseDestinationAddress()))
    {
      return false; // Shortcut match
    }
    // With no extended properties, the address check alone decides the result.
    if (extendedProperties.isEmpty())
    {
      return true;
    }

    // a rule without a program or a transaction filter matches any
    boolean progMatch = !extendedProperties.containsKey(PROGRAM_FILTER);
    boolean tranMatch = !extendedProperties.containsKey(TRANSACTION_FILTER);

    for (Map.Entry<String, String> propertyTest : extendedProperties.entrySet())
    {
      String propertyName = propertyTest.getKey();
      String valueToMatch = propertyTest.getValue();

      // Address entries are parsed as host:port text; a name other than the three below leaves the
      // address to test against null, and the entry passes.
      if (SPECIAL_ADDRESS_PROPERTIES.contains(propertyName))
      {
        try
        {
          InetSocketAddress addressToMatch = TCPEndpoint.createAddress(valueToMatch);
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
          if (addressToTestAgainst != null && !addressToTestAgainst.equals(addressToMatch))
          {
            return false;
          }
        }
        catch (Exception e)
        {
          // if we can't tell due to a fault, assume it is a match
          e.printStackTrace();
        }
        // Address entries never fall through to the property lookup below, whether they matched or
        // threw.
        continue;
      }

      // The message's own value takes precedence; the connection's value is used when there is no
      // message or the message lacks the property.
      if (messageProperties == null || !messageProperties.hasProperty(propertyName))
      {
        String observedValue = connectionProperties.getProperty(propertyName);

        if (propertyName.equalsIgnoreCase(PROGRAM_FILTER))
        {
          // match the CICS Program to the filter using wildcard
          progMatch = matchRegular(valueToMatch, observedValue);
          if (!progMatch)
            return false;
        }
        else if (propertyName.equalsIgnoreCase(TRANSACTION_FILTER))
        {
          // match the CICSTransaction to the filter using wildcard
          tranMatch = matchRegular(valueToMatch, observedValue);
          if (!tranMatch)
            return false;
          
        }
        else if (!valueToMatch.equals(observedValue))
        {
          // normal non program / transaction not match
          return false;
        }

      }
      else
      {
        // matching message
        String observedValue = messageProperties.getProperty(propertyName);

        if (propertyName.equalsIgnoreCase(PROGRAM_FILTER))
        {
          // match the CICS Program to the filter using wildcard
          progMatch = matchRegular(valueToMatch, observedValue);
          if (!progMatch)
            return false;
        }
        else if (propertyName.equalsIgnoreCase(TRANSACTION_FILTER))
        {
          // match the CICSTransaction to the filter using wildcard
          tranMatch = matchRegular(valueToMatch, observedValue);
          if (!tranMatch)
            return false;
        }
        else if (valueToMatch.equals(observedValue))
        {
          // normal non program / transaction match
        }
      }

    }
    if (progMatch && tranMatch)
    {
      return true;
    }
    return false;
  }

  /**
   * A null or empty filter matches anything, even a null value. After trimming the filter, "*" or
   * "**" also match anything, but otherwise an empty or null value never matches. A leading and
   * trailing "*" means contains, so "*PAY*" matches "XPAYROLL"; a leading "*" alone means ends
   * with, so "*ROLL" matches "PAYROLL"; a trailing "*" alone means starts with. With no "*" at
   * either end, the filter must equal the value exactly, with case counted, so an inner "*" as in
   * "PA*LL" is literal. Only the filter is trimmed, never the value.
   */
  private boolean matchRegular(String expression, String value)
  { // matches the filter expr against the value
    // use the * as the wildcard
    boolean match = false;
    if (expression == null || expression.length() == 0)
      return true;
    expression = expression.trim();

    if (expression.equals("*"))
      match = true;
    else if (expression.equals("**"))
      match = true;
    else if (value == null || value.length() == 0)
      match = false;
    else if (expression.startsWith("*") && expression.endsWith("*"))
    {
      // contains
      String sub = expression.substring(1, expression.length() - 1);
      if (sub.length() > 0)
      {
        match = (value.indexOf(sub) >= 0) ? true : false;
      }
      else
        match = true;
    }
    else if (expression.startsWith("*"))
    {
      // ends with
      match = value.endsWith(expression.substring(1, expression.length()));
    }
    else if (expression.endsWith("*"))
    {
      // starts with
      match = value.startsWith(expression.substring(0, expression.length() - 1));
    }
    else
    { // equals
      match = expression.equals(value);
    }

    return match;
  }
}
