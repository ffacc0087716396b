package com.zaldarex.proxy.tcp.cics.ipic.impl;

import com.ibm.rational.rit.cics.ipic.msg.IS01CapabilityRequestParser;
import com.ibm.rational.rit.cics.ipic.msg.IS02CapabilityResponseUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Utility methods for IPIC messages.
 */
public class CICSIPICMessageUtils
{

  private static final byte[] CRLFCRLF = new byte[] { 0x0D, 0x0A, 0x0D, 0x0A }; // CRLF

  private static byte[] RESPONSE_START;
  static
  {
    try
    {
      RESPONSE_START = "HTTP/1.1 200 OK\r\nServer: IBM_CICS_Transaction_Server/5.1.0(zOS)\r\nConnection: Keep-Alive\r\nContent-Type: application/vnd.ibm.cics.isc\r\nX-ibm-cics-is: 21DE"
          .getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
    }
  }

  private static byte[] RESPONSE_END;
  static
  {
    try
    {
      // Written right after the conversation ID, so the two form one header value. It ends by
      // opening Content-Length, whose number is written per response.
      RESPONSE_END = ("        000001L000001\r\nContent-Length: ").getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
    }
  }

  /**
   * Return whether or not the given message is an initial connection setup
   * request message. The expectation is that <code>channelbuffer</code> has
   * already had certain header checks done, as this takes place at the raw
   * message level.
   * 
   * @param channelbuffer
   *          the message to check
   * @return whether or not the given message is an initial connection setup
   *         request message
   */
  public static boolean isConnectionSetupRequestMessage(ChannelBuffer channelbuffer)
  {
    if (channelbuffer != null)
    {
      int segmentLocation = indexOfFirstSegment(channelbuffer);
      if (segmentLocation != -1)
      {
        // The short at segment offset 4 is the segment type, and 1 is the same type that
        // generateResponseConnectionMessage accepts as IS01.
        return (channelbuffer.getShort(segmentLocation + 4) == 0x1);
      }
    }
    return false;
  }

  /**
   * Returns the index just past the first CRLFCRLF at or after the reader index, without moving
   * the reader index. Returns -1 when there is none, or when no more than six bytes follow it.
   * Example: a delimiter whose last byte is at index 19 gives 20.
   */
  public static int indexOfFirstSegment(ChannelBuffer channelbuffer)
  { // find index of CRLFCRLF + segment length + segment type
    if (channelbuffer == null)
    {
      return -1;
    }

    byte nextByte;
    int matchedLength = 0; // incremented at end of beginning of next while

    int pos = channelbuffer.readerIndex();
    while (pos < channelbuffer.writerIndex())
    {
      nextByte = channelbuffer.getByte(pos++);

      // matchedLength is advanced inside the comparison, so a matching byte leaves it one higher.
      if (nextByte != CRLFCRLF[matchedLength++])
      {
        // a failed partial match: this byte may still start a new one
        matchedLength = (nextByte == CRLFCRLF[0]) ? 1 : 0;
      }

      if (matchedLength == CRLFCRLF.length)
      { // match was found
        // Only the first CRLFCRLF counts; if too little data follows it, the search ends instead
        // of looking for a later one.
        if (pos + 6 < channelbuffer.writerIndex())
          return pos;
        return -1; // if there is insufficient data
      }
    }

    return -1;
  }

  /**
   * Generates a new connection setup response from the given IS01 capability
   * request. This can be sent back to the client to acknowledge the setup of
   * the IPIC connection, sort of a 'hello, I've heard you, as well'.
   * 
   * @param requestMessageBuffer
   *          the request message containing IS01 to base the response on
   * @return a buffer that holds the generated response
   */
  public static ChannelBuffer generateResponseConnectionMessage(ChannelBuffer requestMessageBuffer)
  {
    int segmentPosition = indexOfFirstSegment(requestMessageBuffer);

    if (segmentPosition != -1)
    {

      // The segment length is taken to include its 4-byte length and 2-byte type, so the payload
      // starts at offset 6. Example: length 100 gives a 94-byte payload.
      int length = requestMessageBuffer.getInt(segmentPosition);
      int msgType = requestMessageBuffer.getShort(segmentPosition + 4);

      if (msgType == 0x1)
      {
        ByteBuffer bBuffer = requestMessageBuffer.toByteBuffer(segmentPosition + 6, length - 6);
        IS01CapabilityRequestParser request = new IS01CapabilityRequestParser(bBuffer);

        byte[] body = IS02CapabilityResponseUtils.generateResponse(request, "RITProxy");

        ChannelBuffer response = ChannelBuffers.dynamicBuffer(370);
        response.writeBytes(RESPONSE_START);
        try
        {
          response.writeBytes(new String(request.conversationID, "CP037").getBytes("UTF-8"));
          response.writeBytes(RESPONSE_END);
          // Content-Length counts only the generated body written after the blank line. Example: a
          // 250-byte body writes "250" followed by CRLFCRLF.
          response.writeBytes(("" + body.length + "\r\n\r\n").getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
        }

        response.writeBytes(body);
        return response;
      }
    }
    // Reached when no segment is found or its type is not 1.
    throw new RuntimeException("Invalid request message, expected IS01");
  }
}
