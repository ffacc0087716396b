/*
 * Reads the CICS program and transaction names from an IPIC message whose first segment has type
 * 0x43, decoding them from EBCDIC code page 037. The segment starts after the first blank line
 * with a four-byte length and a two-byte type, so the parsed body is length minus 6 bytes.
 * Outbound messages (direction true) store the names they find on the connection, and inbound
 * messages that lack a name take it from the connection. Any other message yields empty
 * properties.
 */
package com.zaldarex.proxy.tcp.cics.ipic.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.ibm.rational.rit.cics.ipic.msg.IS43APIRequestResponseParser;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public class CICSIPICMessagePropertiesExtractor implements PropertiesExtractor
{

  /**
   * The key used to identify the program that is being sent to CICS.
   */
  public static final String HEADER_PROGRAM = "Program";

  /**
   * The key used to identify the transaction that is being sent to CICS.
   */
  public static final String CTG_TRAN_NAME = "Transaction";

  @Override
  public MessageProperties extractProperties(ChannelBuffer buffer, Boolean direction,
      ConnectionProperties connectionProperties) throws Exception
  {

    // Gives the position just after the first CRLFCRLF, or -1 when none is found or fewer than
    // seven bytes follow it.
    int segmentPosition = CICSIPICMessageUtils.indexOfFirstSegment(buffer);

    if (segmentPosition != -1)
    {

      // Both fields are read in the buffer's own byte order.
      int length = buffer.getInt(segmentPosition);
      int msgType = buffer.getShort(segmentPosition + 4);
      if (msgType == 0x43)
      {
        ByteBuffer bBuffer = buffer.toByteBuffer(segmentPosition + 6, length - 6);
        IS43APIRequestResponseParser msg = new IS43APIRequestResponseParser(bBuffer);
        Map<String, String> props = new HashMap<>(2);
        byte[] bytes;
        // Entries 1 and 4 of the parser's subFields are taken as the program and the transaction.
        bytes = msg.subFields[1];
        if (bytes != null)
        {
          props.put(HEADER_PROGRAM, new String(bytes, "CP037"));
        }
        else if (!direction)
        {
          props.put(HEADER_PROGRAM, connectionProperties.getProperty(HEADER_PROGRAM));
        }
        bytes = msg.subFields[4];
        if (bytes != null)
        {
          props.put(CTG_TRAN_NAME, new String(bytes, "CP037"));
        }
        else if (!direction)
        {
          props.put(CTG_TRAN_NAME, connectionProperties.getProperty(CTG_TRAN_NAME));
        }

        // Only outbound messages update the connection; the inbound branches above only read from
        // it.
        if (direction)
        { // only outbound
          connectionProperties.setAllProperties(props);
        }
        return new MessageProperties(props);
      }
    }

    return emptyMessageProperties();

  }

  private MessageProperties emptyMessageProperties()
  {
    Map<String, String> emptyMap = Collections.emptyMap();
    return new MessageProperties(emptyMap);
  }

}
