package com.talnoro.ibm.ims.connect.msg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for input messages. The type (1 or 2) is taken from the raw buffer. The header fields are
 * only filled when setheader runs on the first segment.
 */
public abstract class AbstractIMSInputMessage extends IMSMessage
{

    public static final String PROPERTYNAME_CLIENTID         = "clientid";
    public static final String PROPERTYNAME_DATASTORE_NAME   = "DatastoreName";
    public static final String PROPERTYNAME_TRAN_CODE        = "TranCode";
    public static final String PROPERTYNAME_MESSAGE_TYPE     = "MessageType";

    public static final String TIMER_SUFFIX_SECONDS = " seconds";
    public static final String TIMER_SUFFIX_MINUTES = " minutes";

    protected short        rsv;
    protected byte         id[];
    protected int          reserved;
    protected byte         f5;
    protected byte         timer;
    protected byte         soct;
    protected byte         es;
    protected byte         clientId[];
    protected byte         tranCode[];

    private final static String       EQUALS = " = ";
    private final static String       DELIM = "\n";

    public AbstractIMSInputMessage(ByteBuffer buffer) throws IOException
    {
        // super reads the 4-byte length only when the buffer has at least 20 bytes. The absolute
        // get below needs at least 21 bytes either way.
        super(buffer);

        // The byte at position 20 determines the message type: its high
        // bit marks a type 1 message.
        byte f5 = buffer.get(20);

        // Using the IMSMessage parent abstract class variable, we hold a flag
        // for the type of message the parser is dealing with
        if((f5 & 0x80) == 0x80)
        {
            // The local f5 shadows the field, which stays unset until setheader runs. Offset 20
            // matches setheader's f5 if segments start after the length: 4 (length) + 2 (segment
            // length) + 2 (rsv) + 8 (id) + 4 (reserved) = 20.
            type = 1;
        }
        else
        {
            type = 2;
        }
    }

    // Sets the header value components of this class
    protected void setheader() 
    {
        // Needs at least one segment, or firstElement throws. Also needs 26 bytes in it
        // (2+8+4+1+1+1+1+8), or a get underflows. All reads are relative, so the field order here
        // is the byte layout.
        ByteBuffer buffer = ByteBuffer.wrap(segments.firstElement());
        
        // Retrieve the short
        rsv = buffer.getShort(); 

        // Retrieve the next 8 bytes as the IMS_ID
        id = new byte[8];
        buffer.get(id, 0, 8);

        // The integer reserved and byte f5 must be retrieved in the
        // proper order.
        reserved = buffer.getInt();        
        f5 = buffer.get();

        // Now retrieve the subsequent components in the proper order.
        timer = buffer.get();
        soct = buffer.get();
        es = buffer.get();

        // Retrieve the next 8 bytes as the client id
        clientId = new byte[8];
        buffer.get(clientId, 0, 8);
    }

    /**
     * Needs encoding set, or the equals call throws. offset should be at most 10, since the code
     * is taken to end by byte 9. A null or 1-2 byte segment gives an empty array.
     */
    protected byte[] getTranCodeInBody(int offset, byte[] firstSegment)
    {
      // Find any blanks in the segment of bytes
      byte blank = (byte) (encoding.equals(ENCODING_CP037) ||
                  encoding.equals(ENCODING_CP1047)? 0x40 : 0x20);
      if (firstSegment != null && firstSegment.length > 2)
      {
        boolean lessThan8 = false; // is the length of the field less than the minimum 8 bytes
        int index = -1;
        // A blank run keeps its blanks in the result. With offset 2 and "AB  X" from byte 2, the
        // blanks at 4 and 5 make index 5, so the code is the 4 bytes "AB  ".
        for(int i = offset; i<10 && i<firstSegment.length; i++)
        {
          if (firstSegment[i] == blank)
            lessThan8 = true;
          if (lessThan8 && firstSegment[i] != blank)
          {
            index = i - 1;
            break;
          }
      }
      if (lessThan8 && index == -1) // blanks run on past byte 10, find where they end
      {
        // Blanks that run to the end of the segment are cut at byte 9.
        index = Math.min(9, firstSegment.length - 1); // kept if they run to the end
        for(int i = 10; i<firstSegment.length; i++)
        {
          if (firstSegment[i] != blank)
          {
            index = i - 1;
            break;
        }
      }
      }
      // if there is whitespace, this signals the end of the tran code
      if (lessThan8)
      {
          byte[] tranCode = new byte[index - offset + 1];
          System.arraycopy(firstSegment, offset, tranCode, 0, tranCode.length);
          return tranCode;
      }
      // no whitespace before byte 10, so we assume the field presented
      // in the user data is a full 8 bytes of code
      else
      {
        // No blank up to byte 9, so the code ends at byte 9 plus any blanks right after it. With
        // offset 2 that is 8 bytes or more.
        for(index = Math.min(10, firstSegment.length); index<firstSegment.length && firstSegment[index]==blank; index++)
        {} // do nothing
        byte[] tranCode = new byte[index - offset];
        System.arraycopy(firstSegment, offset, tranCode, 0, tranCode.length);
        return tranCode;
      }
      }
      else
        return new byte[0];
      }


    // Uses ID field to determine the encoding used in the message.
    protected void setEncoding()
    {
        // The default decoder reports bytes with the high bit set, so any such byte in id selects
        // cp037; otherwise cp1252. id must be read first.
        CharsetDecoder d = Charset.forName(CHARSET_USASCII).newDecoder();
        try
        {
            d.decode(ByteBuffer.wrap(id));
            encoding = ENCODING_CP1252;
        }
        catch(CharacterCodingException e)
        {
            encoding = ENCODING_CP037;
        }
    }
    
    /**
     * Sets the encoding used when interpreting the message.
     * @param encoding The encoding of the message, usually ascii, cp037 or cp1252.
     */
    public void setEncoding(String encoding)
    {
        // Only cp037 and cp1047 make getTranCodeInBody treat 0x40 as blank; any other name uses
        // 0x20.
        this.encoding = encoding;
    }

    @Override
    public int getLlll()
    {
        return llll;
    }

    public short getRsv()
    {
        return rsv; 
    }

    public byte[] getId()
    {
        return id;
    }

    public String getIdAsString()
    {
        return getByteArrayAsTrimmedString(id);
    }

    public int getReserved()
    {
        return reserved;
    }

    public byte getF5()
    {
        return f5;
    }

    public byte getTimer()
    {
        return timer;
    }

    /**
     * Takes the timer value and formats accordingly.
     *
     * The timer value is a single byte, but represents two values. The first of which is
     * the unit of time, either seconds or minutes, and the magnitude of that unit of time to
     * be used. The timer unit and value pairs are as follows...
     *
     * x = timer
     * 1 <= x <= 25 value == x * 0.01 seconds
     * 26 <= x <= 39 value == 0.25 + (x - 25) * 0.05 seconds
     * 40 <= x <= 98 value == (x - 39) * 1 seconds
     * 99 <= x <= 147 value == (x - 98) * 1 minutes
     *
     * @return The timer value followed by its unit.
     */
    public String getTimerAsString()
    {
        // Masked to 0-255. Values of 0 and above 147 match no range and give "0.0 seconds".
        // Examples: 30 gives 0.25 + 5 * 0.05 = "0.5 seconds", 45 gives "6.0 seconds", 100 gives
        // "2.0 minutes".
        long tl = timer & 0x000000FF;
        float tf = 0.0f;
        String suffix = TIMER_SUFFIX_SECONDS;

        if (tl <= 25)
        {
            tf = (float) (tl * 0.01);
        }
        else if (tl <= 39)
        {
            tl = tl - 25;
            tf = (float) (0.25 + tl * 0.05);
        }
        else if (tl <= 98)
        {
            tl = tl - 39;
            tf = tl;
        }
        else if (tl <= 147)
        {
            tl = tl - 98;
            tf = tl;
            suffix = TIMER_SUFFIX_MINUTES;
        }

        return Float.toString(tf) + suffix;
    }

    public byte getSoct()
    {
        return soct;
    }

    public SocketConnectionType getSocketConnectionType()
    {
        return SocketConnectionType.fromValue(soct);
    }

    public byte getES()
    {
        return es;
    }

    public byte[] getClientId()
    {
        return clientId;
    }

    public String getClientIdAsString()
    {
        return getByteArrayAsTrimmedString(clientId);
    }

    public static String getPropertynameClientid() {
        return PROPERTYNAME_CLIENTID;
    }

    public byte[] getTranCode()
    {
        return tranCode;
    }

    public String getTranCodeAsString()
    {
        return getByteArrayAsString(tranCode);
    }

    public static String getEquals() {
        return EQUALS;
    }

    public static String getDelim() {
        return DELIM;
    }

    @Override
    public Map<String, String> toProperties()
    {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(PROPERTYNAME_ENCODING, getEncoding());
        properties.put(PROPERTYNAME_ID, getIdAsString());
        properties.put(PROPERTYNAME_CLIENTID, getClientIdAsString());
        // Values can be null, since the string getters return null for an unsupported encoding.
        properties.put(PROPERTYNAME_MESSAGE_TYPE, new Integer(type).toString());
        return properties;
    }

    @Override
    public String toDebugString()
    {
        String debugData = "";

        debugData += "encoding" + EQUALS + getEncoding() + DELIM;
        debugData += "id" + EQUALS + getIdAsString() + DELIM;
        debugData += "clientid" + EQUALS + getClientIdAsString() + DELIM;

        // One unsupported encoding ends the loop. Segments already appended stay in the result.
        try
        {
            for (int i=0; i<getSegmentCount(); i++)
            {
                debugData += "\tsegment " + i + EQUALS + new String(getSegment(i), encoding) + DELIM;
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // data is corrupted - return debug data regardless.
        }
        
        return debugData;
    }


}
