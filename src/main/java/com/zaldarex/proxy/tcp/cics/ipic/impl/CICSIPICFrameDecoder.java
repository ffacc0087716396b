/*
 * Cuts an inbound Netty byte stream into HTTP-style frames. Each frame is a header block that ends
 * in a blank line, followed by a body whose size comes from the Content-Length header. decode
 * returns null, so FrameDecoder waits for more bytes, until the header line, the blank line and
 * the whole body are buffered; then it reads one frame from the reader index. indexOf searches
 * bytes from a position up to the writer index.
 */
package com.zaldarex.proxy.tcp.cics.ipic.impl;

import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class CICSIPICFrameDecoder extends FrameDecoder
{
  private static final Charset encoding = Charset.forName("ASCII");

  // CRLF CRLF
  private static final byte[] headerend = new byte[] { 0x0D, 0x0A, 0x0D, 0x0A, };

  private static final byte[] contentLengthend = new byte[] { 0x0D, 0x0A, };

  private static final byte[] contentLength = "Content-Length:".getBytes(encoding);

  @Override
  protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception
  {
    // Searching from the reader index skips bytes already consumed; the header name is matched
    // with case counted.
    int begin = indexOf(buffer, buffer.readerIndex(), contentLength);
    if (begin == -1)
    {
      return null;
    }

    begin += contentLength.length;

    int end = indexOf(buffer, begin, contentLengthend);
    if (end == -1)
    {
      return null;
    }

    String contentLengthValue = buffer.toString(begin, end - begin, encoding);
    // The text up to the next CRLF is trimmed and parsed, so a value that is not a number throws
    // NumberFormatException.
    int bodylength = Integer.parseInt(contentLengthValue.trim());
    if (bodylength < 0)
    {
      throw new CorruptedFrameException("Invalid Content-Length: " + bodylength);
    }

    // For "Content-Length: 5\r\n\r\nhello", this finds the CRLF that ends that header line, and
    // endIndex becomes headersEnd + 4 + 5.
    int headersEnd = indexOf(buffer, end, headerend);

    if (headersEnd == -1)
    {
      return null;
    }

    // Computing in long keeps a large Content-Length from overflowing int before the comparison.
    long endIndex = (long) headersEnd + headerend.length + bodylength;

    if (endIndex <= buffer.writerIndex())
    {
      // The length is measured from the reader index, so any bytes before the header are part of
      // the returned frame.
      return buffer.readBytes((int) (endIndex - buffer.readerIndex()));
    }
    else
    {
      return null;
    }
  }

  private int indexOf(ChannelBuffer channelbuffer, int pos, byte[] searchLiteral)
  {
    if (channelbuffer == null)
    {
      return -1;
    }

    byte nextByte;
    int matchedLength = 0; // incremented at end of beginning of next while

    while (pos < channelbuffer.writerIndex())
    {
      nextByte = channelbuffer.getByte(pos++);

      if (nextByte != searchLiteral[matchedLength++])
      {
        // a failed partial match: this byte may still start a new one
        matchedLength = (nextByte == searchLiteral[0]) ? 1 : 0;
      }

      if (matchedLength == searchLiteral.length)
      { // match was found
        // Returns the index of the first byte of the match, not the byte after it.
        return pos - searchLiteral.length;
      }
    }

    return -1;
  }

}
