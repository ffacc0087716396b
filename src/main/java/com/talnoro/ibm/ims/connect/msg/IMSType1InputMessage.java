package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Vector;

public class IMSType1InputMessage extends AbstractIMSInputMessage
{

    private IMSOTMAHeaders                          otmaHeaders;
    private final Vector<IMSOTMAHeaders.MessageControlHeader> bodyMCHeaders = new Vector<IMSOTMAHeaders.MessageControlHeader>();
    private byte                                    otmaHeaderBitmap;
    private int                                     optionalHeaderLength;

    // The first 2 bytes of a data segment hold its prefix, so the tran code
    // starts at this offset within the first data segment.
    private static final int                  OFFSET = 2;

    public IMSType1InputMessage(ByteBuffer buffer, String encodingHint) throws IOException
    {
        super(buffer, encodingHint);

        if (type == 1)
        {
            try
            {
                segmentMessage(buffer);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException(e.getMessage(), e);
            }
            setheader();
            setEncoding();
            // the tran code is in the first data segment
            if (segments.size() > optionalHeaderLength + OFFSET)
              tranCode = getTranCodeInBody(OFFSET, segments.get(optionalHeaderLength + OFFSET));
            otmaHeaders = new IMSOTMAHeaders(segments.subList(1, optionalHeaderLength+OFFSET), getEncoding(), otmaHeaderBitmap);
            setBody();
        }
        else
        {
            String message = GHBaseMessages.getInstance().getValue(
                IMSConnectTransportException_NoneType1MessagesNotRecognized);
            throw new IOException(message);
        }
    }

    /**
     * <p>Tackle the segmentation of the first IMS Connect message body as two
     * parts:</p>
     * <ul>
     * <li>User defined header (optional)</li>
     * <li>User data</li>
     * </ul>
     */
    @Override
    protected void segmentMessage(ByteBuffer buffer)
    {
        int curpos = 0;
        int bytesToScan = llll - 4; // The length of the body segments

        // If message length scanned is less than IMS Connect total
        // message length, process the next segment
        if (curpos < bytesToScan)
        {
            curpos += setSegmentWithLength(buffer);

            // Message control headers
            if (curpos < bytesToScan)
            {
                curpos += setMessageControlHeaderSegment(buffer);

                for (int i = 0; i < optionalHeaderLength; i++)
                {
                    if (curpos >= bytesToScan)
                        return;
                    curpos += setSegmentWithLength(buffer);
                }

                // Now read the first data segment
                if (curpos < bytesToScan)
                {
                    curpos += setSegmentWithLength(buffer);
                    // After this come pairs of message control header and
                    // data segment. Continue adding segments until we run out.
                    while (curpos < bytesToScan)
                    {
                        curpos += setMessageControlHeaderSegment(buffer);
                        if (curpos < bytesToScan)
                            curpos += setSegmentWithLength(buffer);
                    }
                }
            }
        }
    }

    /**
     * Reads a length-prefixed segment and stores it in the segments vector.
     *
     * @param buffer Buffer storing message read from IMS Connect.
     * @return The segment length, including its 2-byte length prefix.
     */
    private int setSegmentWithLength(ByteBuffer buffer)
    {
        // Get the length of this segment
        int seglen = buffer.getShort();

        // Create a buffer for this segment and read the message, less
        // the 2 bytes of the length value already read.
        int bytesToCopy = seglen - 2;
        if (bytesToCopy < 0 || bytesToCopy > buffer.remaining())
        {
            throw new IllegalArgumentException(GHBaseMessages.getInstance().getValue(
                IMSConnectTransportException_invalidMessageLength));
        }
        byte b[] = new byte[bytesToCopy];
        buffer.get(b, 0, bytesToCopy);

        // Store the segment into a Vector
        segments.add(b);

        return seglen;
    }

    /**
     * <p>Reads a 32 byte message control header and stores it in the segments
     * vector.</p>
     * <p>Byte 15 of the header is a bitmap that tells which optional headers
     * follow; the count and the bitmap of the first header are kept for reading
     * them.</p>
     *
     * @param buffer Buffer storing message read from IMS Connect.
     * @return The header length, 32.
     */
    private int setMessageControlHeaderSegment(ByteBuffer buffer)
    {
        // Read the data into a byte array
        // length is 32 bytes including the length and prefix length segments
        if (buffer.remaining() < 32)
        {
            throw new IllegalArgumentException(GHBaseMessages.getInstance().getValue(
                IMSConnectTransportException_invalidMessageLength));
        }
        byte b[] = new byte[32];
        buffer.get(b, 0, 32);

        // Store the segment into a Vector
        segments.add(b);

        // Only the first header, after the header segment, flags the optional headers
        if (segments.size() > 2)
            return 32;

        // How many optional headers do we have - scan bits in byte 15 of the header
        // X'80' - 1000 0000
        // X'40' - 0100 0000
        // X'20' - 0010 0000
        byte prefixFlag = b[15];
        optionalHeaderLength = 0;
        otmaHeaderBitmap = 0;
        if ((prefixFlag & -128) == -128)
        {
            otmaHeaderBitmap |= 8;
            optionalHeaderLength++;
        }
        if ((prefixFlag & 64) == 64)
        {
            otmaHeaderBitmap |= 4;
            optionalHeaderLength++;
        }
        if ((prefixFlag & 32) == 32)
        {
            otmaHeaderBitmap |= 2;
            optionalHeaderLength++;
        }
        return 32;
    }

    @Override
    protected void setheader()
    {
        super.setheader();
    }

    private void setBody()
    {
        // Skip the User Message 1st message control header.
        for (int i = optionalHeaderLength+3; i < segments.size(); i+=2)
        {
            ByteBuffer buffer = ByteBuffer.wrap(segments.get(i));
            IMSOTMAHeaders.MessageControlHeader mcHeader = new IMSOTMAHeaders.MessageControlHeader(buffer, getEncoding());
            bodyMCHeaders.add(mcHeader);
        }
    }

    @Override
    public Map<String, String> toProperties()
    {
        Map<String, String> properties = super.toProperties();

        // only set when the message has a user data header
        if (otmaHeaders.getUserHeader() != null)
          properties.put(PROPERTYNAME_DATASTORE_NAME, getByteArrayAsTrimmedString(otmaHeaders.getUserHeader().getDestId()));

        // only set when the message has a first data segment
        if (tranCode != null)
          properties.put(PROPERTYNAME_TRAN_CODE, getByteArrayAsTrimmedString(tranCode));

        return properties;
    }

    @Override
    public String toDebugString()
    {
        return super.toDebugString();
    }

    public IMSOTMAHeaders getOtmaHeaders()
    {
        return otmaHeaders;
    }

    public Vector<IMSOTMAHeaders.MessageControlHeader> getBodyMCHeaders()
    {
        return bodyMCHeaders;
    }

    @Override
    public byte[][] getUserData()
    {
        /**
         * User data will represent the index distance from
         * segments.size() - optionalHeaderLength - 2.
         */
        int segmentCount = segments.size();
        byte[][] userData = new byte[(segmentCount - optionalHeaderLength - 1) / 2][];

        // Populate the 2d array with byte arrays taken from the indexes. Skip over
        // all the MCHeaders.
        for (int i = 0; i < (segmentCount - optionalHeaderLength - 2); i += 2)
        {
            // Get the length of the individual user data segment (minus the
            // length prefix)
            int segmentLength = segments.get(i + optionalHeaderLength + 2).length;
            // Recalculate the length of the user data segment without account
            // first 2 bytes for the prefix, and tran code, if contained in the
            // first segment
            int segmentUserDataLength = (segmentLength - OFFSET -
                ((i == 0)? tranCode.length : 0));
            // Since we are not skipping the segment length prefixes
            // of user data segments, we need to perform an into user data to
            // user data array copy.
            userData[i / 2] = new byte[segmentUserDataLength];
            System.arraycopy(segments.get(i + optionalHeaderLength + 2), // source
              OFFSET + ((i == 0)? tranCode.length : 0), // source start point
              userData[i / 2], // target
              0, // target start point
              segmentUserDataLength);
        }

        return userData;
    }

    @Override
    public byte[] getFlattenedUserData()
    {
        int segmentCount = segments.size();
        int userDataLength = 0;

        // Determine the overall length of the user data segments
        for (int i = optionalHeaderLength + 2; i < segmentCount; i += 2)
        {
            int segmentLength = segments.get(i).length;

            int tranLength = (i == optionalHeaderLength + 2)? tranCode.length : 0;
            userDataLength += segmentLength - OFFSET - tranLength; // Take 2 to account for prefix bytes (segment length)
        }

        byte[] userData = new byte[userDataLength];

        int userDataOffset = 0;

        // Populate the user data array with the user data segments found in
        // the message segments.
        for (int i = optionalHeaderLength + 2; i < segmentCount; i += 2)
        {
            // Get the length of the individual user data segment (minus the
            // length prefix)
            int segmentLength = segments.get(i).length;
            // Recalculate the length of the user data segment without account
            // first 2 bytes for the prefix, and tran code, if contained in the
            // first segment
            int segmentUserDataLength = (segmentLength - OFFSET -
                ((i == optionalHeaderLength + 2)? tranCode.length : 0));
            // Since we are not skipping the segment length prefixes
            // of user data segments, we need to perform an into user data to
            // user data array copy. The user data offset then requires
            // increasing by the length of the segment.
            System.arraycopy(segments.get(i), // source
              OFFSET + ((i == optionalHeaderLength + 2)? tranCode.length : 0), // start point
              userData, // target
              userDataOffset, // target start point
              segmentUserDataLength);
            userDataOffset += segmentUserDataLength;
        }

        return userData;
    }

}
