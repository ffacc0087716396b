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
 * Base for output messages. The type comes from whether the 8 bytes after the length start and end
 * with an asterisk byte.
 */
public abstract class AbstractIMSOutputMessage extends IMSMessage
{
    protected byte id[];

    private final static String EQUALS = " = ";
    private final static String DELIM = "\n";

    public AbstractIMSOutputMessage(ByteBuffer buffer) throws IOException
    {
        super(buffer);


        // Retrieve the 8 bytes at position 4. This determines the message type.
        byte idToTest[] = new byte[8];
        // Relative read: it covers bytes 4-11 only because super has already consumed the 4-byte
        // length.
        buffer.get(idToTest, 0, 8);

        if(isAsterisk(idToTest[0]) && isAsterisk(idToTest[7]))
        {
            type = 1;
        }
        else
        {
            type = 2;
        }

        // Reset position before doing segmentation.
        buffer.position(4);
        try
        {
            segmentMessage(buffer);
        }
        catch (IllegalArgumentException e)
        {
            // Wrapped so that a bad segment length reaches callers as the same checked IOException
            // as a bad total length.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public byte[][] getUserData()
    {
        // TODO Unsure how we can get the user data from the message
        return null;
    }

    @Override
    public byte[] getFlattenedUserData()
    {
        // TODO Unsure how we can get the user data from the message
        return null;
    }

    // Uses ID field to determine the encoding used in the message.
    protected void setEncoding()
    {
        // The id must be assigned before this call. A byte with the high bit set fails US-ASCII
        // decoding and selects cp037.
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

    @Override
    public Map<String, String> toProperties()
    {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(PROPERTYNAME_ENCODING, getEncoding());
        properties.put(PROPERTYNAME_ID, getIdAsString());
        return properties;
    }

    @Override
    public String toDebugString()
    {
        String debugData = "";

        debugData += "encoding" + EQUALS + getEncoding() + DELIM;
        debugData += "id" + EQUALS + getIdAsString() + DELIM;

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

    public byte[] getId()
    {
        return id;
    }

    public String getIdAsString()
    {
        // Unlike the input message, the id is not trimmed here.
        return getByteArrayAsString(id);
    }
}
