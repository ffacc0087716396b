package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Vector;

/**
 * Base for messages that start with a 4-byte total length, read in the buffer's byte order
 * (big-endian by default), followed by segments.
 */
public abstract class IMSMessage
{
    // Define message types based on the types of input and output messages
    // defined by IMS Connect.
    public static final int IMS_TYPE1_INPUT_MESSAGE				= 0;
    public static final int IMS_TYPE2_INPUT_MESSAGE				= 1;
    public static final int IMS_TYPE1_OUTPUT_MESSAGE		    = 2;
    public static final int IMS_TYPE2_OUTPUT_MESSAGE	        = 3;
    public static final int IMS_UNKNOWN_MESSAGE     			= 4;


    // Used when throwing an exception because message length is invalid
    public static final String IMSConnectTransportException_invalidMessageLength =
            "IMSConnectTransportException_invalidMessageLength";
    
    // Used when throwing an exception because NONE-type 2's aren't recognized
    public static final String IMSConnectTransportException_NoneType2MessagesNotRecognized =
            "IMSConnectTransportException_NoneType2MessagesNotRecognized";
    
    // Used when throwing an exception because type 1's aren't recognized
    public static final String IMSConnectTransportException_NoneType1MessagesNotRecognized =
            "IMSConnectTransportException_NoneType1MessagesNotRecognized";      
    
    public static final String PROPERTYNAME_ENCODING  = "encoding";
    public static final String PROPERTYNAME_ID        = "id";

    protected static final String CHARSET_USASCII    = "US-ASCII";
    protected static final String ENCODING_CP037     = "cp037";
    protected static final String ENCODING_CP1047    = "cp1047";
    protected static final String ENCODING_CP1252    = "cp1252";
    protected static final String ENCODING_UTF8      = "utf8";
    protected static final String ENCODING_UCS2      = "ucs2";
    protected static final String ENCODING_UNKNOWN   = "unknown";
    
    /**
     * Message encoding, used when decoding the byte fields and segments of
     * the message. Usually one of the ENCODING_ constants.
     */
    protected String encoding = null;
    
    /**
     * IMS message type, 1 for a type 1 message and 2 for a type 2 message.
     */
    protected int type = 0;

    /**
     * Total message length
     */
    protected int llll = 0;
    
    /**
     * Storage for individual message segments.
     */
    protected final Vector<byte[]> segments = new Vector<byte[]>(); 

    protected IMSMessage(ByteBuffer buffer) throws IOException
    {
        // First 4 bytes indicate length of message
        int limit = buffer.limit();
        // Buffers under 20 bytes skip the check, leaving llll 0 and the position unchanged.
        // segmentMessage then stores no segments, because llll - 4 is negative.
        if(limit >= 20) // Message greater or equal to 20 bytes
        {
            llll = buffer.getInt();
            
            // The length counts its own 4 bytes, so it must equal the whole buffer, e.g. 100 for a
            // 100-byte buffer.
            if(limit != llll)
            {
                String message = GHBaseMessages.getInstance().getValue(
                    IMSConnectTransportException_invalidMessageLength);
                throw new IOException(message);
            }
        }
    }
    

    /**
     * Reads from the current position, which is expected to be just after the total length. Each
     * segment is a 2-byte length that counts itself, then its data. With llll 30, segments of 10
     * and 16 bytes fill the 26 bytes. Segments are appended, so a second call adds duplicates.
     */
    protected void segmentMessage(ByteBuffer buffer)
  {
      int curpos = 0;
      int bytesToScan = llll - 4;

      while (curpos < bytesToScan)
      {
          // Get the length of this segment
          int seglen = buffer.getShort();

          // Create a buffer for this segment and read the message.
          int bytesToCopy = seglen - 2;
          // seglen is signed, so values of 0x8000 and up turn negative, as do 0 and 1. They all
          // throw here, which also keeps a zero length from looping forever. A length of 2 stores
          // an empty segment.
          if (bytesToCopy < 0 || bytesToCopy > buffer.remaining())
          {
              throw new IllegalArgumentException(GHBaseMessages.getInstance().getValue(
                  IMSConnectTransportException_invalidMessageLength));
          }
          byte b[] = new byte[bytesToCopy];
          buffer.get(b, 0, bytesToCopy);

          // Store the segment into a Vector
          segments.add(b);

          // Get ready for next segment
          curpos += seglen;
      }
  }

    /**
     * <p>
     * Given a byte array will return the array as a string, trimmed of
     * whitespace characters.
     * </p>
     * <p>
     * Refer to the getByteArrayAsString method documentation for information
     * concerning the process of interpreting a byte array as a string.
     * </p>
     * @param array Byte array to retrieve as a string.
     * @return The byte array as a string.
     */
    protected String getByteArrayAsTrimmedString(byte[] array)
    {
        String result = getByteArrayAsString(array);

        if (result != null)
        {
            // A null result passes through untrimmed.
            result = result.trim();
        }

        return result;
    }

    /**
     * <p>
     * Retrieves a byte array as a String, decoded with the message encoding.
     * </p>
     * <p>
     * Returns null if the array is null or the encoding is not supported.
     * </p>
     * @param array Array to return as a string.
     * @return String representation of byte array.
     */
    protected String getByteArrayAsString(byte[] array)
    {
        if (array == null)
        {
            return null;
        }

        String strArray = null;
        try
        {
            strArray = new String(array, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            // do nothing
        }

        // Null, not an exception, for a null array or an unsupported encoding name.
        return strArray;
    }

    public byte[] getSegment(int index)
    {
        // Returns the stored array itself, so changes to it alter the message. An index out of
        // range throws.
        return segments.elementAt(index);
    }

    public int getLlll()
    {
        return llll;
    }

    public int getSegmentCount()
    {
        return segments.size();
    }

    public String getEncoding()
    {
        return encoding;
    }

    public abstract byte[][] getUserData();

    public abstract byte[] getFlattenedUserData();

    public abstract Map<String, String> toProperties();

    public abstract String toDebugString();

    /**
     * Examines an IMS Message to determine its type.
     *
     * @param isInputMessage Pass true if the buffer holds an input message,
     * false if it holds an output message.
     * @param buffer The message buffer, checked for null or zero length, and for
     * input messages for a length of 20 bytes or less.
     * @return The type of message received (i.e. IMS_TYPE1_INPUT_MESSAGE,
     * IMS_TYPE2_INPUT_MESSAGE, IMS_TYPE1_OUTPUT_MESSAGE,
     * IMS_TYPE2_OUTPUT_MESSAGE or IMS_UNKNOWN_MESSAGE)
     */
    public static int getIMSMessageType(boolean isInputMessage, ByteBuffer buffer)
    {
        byte idToTest[];

        // array() needs a writable heap buffer. The check uses the backing array's length, not the
        // limit.
        if(buffer == null || buffer.array().length == 0) return IMS_UNKNOWN_MESSAGE;
        // An input message needs byte 20, so at least 21 bytes.
        if(isInputMessage && buffer.limit() <= 20) return IMS_UNKNOWN_MESSAGE;

        // We are dealing with an input message so look at the 20th byte to see
        // if flag is proper
        if(isInputMessage)
        {
            // The high bit of the byte at position 20 marks a type 1 message.
            byte f5 = buffer.get(20);

            // The absolute get does not move the position. Both paths leave the position at 0,
            // whatever the caller had.
            buffer.rewind();
            if((f5 & 0x80) == 0x80)
            {
                return IMS_TYPE1_INPUT_MESSAGE;
            }
            else
            {
                return IMS_TYPE2_INPUT_MESSAGE;
            }
        }
        else
        {
            // Output message: retrieve the 8 bytes at position 4.
            // This determines the message type.
            idToTest = new byte[8];
            // Output buffers are only checked for being non-empty. This read needs at least 12
            // bytes, or it underflows.
            buffer.position(4);
            buffer.get(idToTest, 0, 8);
            buffer.rewind();

            // Type 1 needs both the first and last id bytes to match. One alone gives type 2.
            if(isAsterisk(idToTest[0]) && isAsterisk(idToTest[7]))
            {
                return AbstractIMSOutputMessage.IMS_TYPE1_OUTPUT_MESSAGE;
            }
            else
            {
                return AbstractIMSOutputMessage.IMS_TYPE2_OUTPUT_MESSAGE;
            }
        }
    }

    /**
     * Tests if the wildcard characters, asterisk and backslash, match the
     * passed in byte.
     *
     * @param byteToCheck Byte to test for a wild card character, either an asterisk or a
     * backslash.
     * @return True if the byte matches either an asterisk or backslash, false
     * otherwise.
     */
    protected static boolean isAsterisk(byte byteToCheck)
    {
        return (byteToCheck == (byte)0x5C || byteToCheck == (byte)0x2A);
    }

}
