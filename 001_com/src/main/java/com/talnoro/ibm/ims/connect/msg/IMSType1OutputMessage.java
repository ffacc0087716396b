package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * This class represents a type 1 output message. The message that
 * contains application return data, along with other miscellaneous
 * data related to the message sent.
 * 
 * The message is split into segments as follows:
 * First Segment - OM message control header. Its prefix flags tell
 * which optional header segments follow it.
 * Optional Segments - one per prefix flag set.
 * Remaining Segments - user data segments, each further one preceded
 * by its own message control header.
 *
 */
public class IMSType1OutputMessage extends AbstractIMSOutputMessage {

	public static final String IMSConnectTransportException_InvalidType1OutputMessage = "IMSConnectTransportException_InvalidType1OutputMessage"; //$NON-NLS-1$
	private final IMSOTMAHeaders otmaHeaders;
	private final Vector<IMSOTMAHeaders.MessageControlHeader> bodyMCHeaders = new Vector<IMSOTMAHeaders.MessageControlHeader>();
	private static final String ID_HWSJAV = "*HWSJAV*";
	private byte otmaHeaderBitmap;
	private int optionalHeaderLength;
	private static final int OFFSET = 2;

	/**
	 * Construct a Type 1 output message from an incoming raw message.
	 * 
	 * @param rawMessage
	 * @throws IOException
	 */
	public IMSType1OutputMessage(final ByteBuffer rawMessage) throws IOException {
		super(rawMessage);

		// Only type 1 messages carrying the HWSJAV ID are accepted
		if (type == 1) {
			String responseId = getByteArrayAsTrimmedString(id);
			if (ID_HWSJAV.compareTo(responseId) == 0) {
				// +1 to include the message control header segment along with the optional header segments
				otmaHeaders = new IMSOTMAHeaders(segments.subList(0 , this.optionalHeaderLength + 1), this.getEncoding(), this.otmaHeaderBitmap);
				setBody();
			} else {
				String message = GHBaseMessages.getInstance().getValue(IMSConnectTransportException_InvalidType1OutputMessage);
				throw new IOException(message);
			}
		} else {
			String message = GHBaseMessages.getInstance().getValue("IMSConnectTransportException_NoneType1MessagesNotRecognized"); //$NON-NLS-1$
			throw new IOException(message);
		}
}

	/**
	 * Parses the message control headers that precede the user data segments
	 * following the first user data segment, and stores them in bodyMCHeaders.
	 */
	private void setBody() {
		// This message data field contains MCH and user data
                // Let's bypass the OM Header and loop around the rest to get the MCHs
		for(int i = this.optionalHeaderLength + (OFFSET);i < segments.size(); i = i + OFFSET) {
	        ByteBuffer buffer = ByteBuffer.wrap(segments.get(i));
	        IMSOTMAHeaders.MessageControlHeader mcHeader = new IMSOTMAHeaders.MessageControlHeader(buffer, this.getEncoding());
	        bodyMCHeaders.add(mcHeader);
		}
	}

        @Override
        protected void segmentMessage(ByteBuffer rawMessage) {
		int curpos = 0;
		// llll counts the 4-byte length field itself, which is already consumed, so the remaining
		// bytes are compared against llll minus 4.
		int bytesToScan = this.llll - 4;
		id = new byte[8];
		// The 8-byte ID is read first and counted in curpos, and the encoding is set right after
		// it.
		rawMessage.get(id, 0, 8);
		curpos += 8;
		this.setEncoding();
                if(curpos < bytesToScan) {
                    // first segment following IMS Connect API header has OM header bit prefixes
                    curpos += this.setMessageControlHeaderSegment(rawMessage);
                    // The optional segment count comes from the prefix flags of the control header
                    // just read, so this loop must follow setMessageControlHeaderSegment.
                    for(int i=0;i < this.optionalHeaderLength;i++) {
                        // optional segments following OM header
                        if(curpos >= bytesToScan) {
                            break;
                        }
                        curpos += this.setSegmentWithLength(rawMessage);
                    }
                    if(curpos < bytesToScan) {
                        //The first MCH set, then user data follows
                        curpos += this.setSegmentWithLength(rawMessage);
                        // Segment Data could include more OM headers (bodyMCHeaders) and Segment Data
                        while (curpos < bytesToScan) {
                            // segment the message control header and put it in the segments arraylist
                            curpos += this.setMessageControlHeaderSegment(rawMessage);
                            // segment the user data and put it in the segments arraylist 
	                    if(curpos < bytesToScan) {
	                    	curpos += this.setSegmentWithLength(rawMessage);
	                    }
                        }
                    }
                }
        }

	private int setSegmentWithLength(ByteBuffer rawMessage) {
		// The 2-byte length includes itself, so a value of 10 means 8 further bytes. A negative
		// short or a length longer than what remains throws BufferUnderflowException before any
		// copy.
		int seglen = rawMessage.getShort();
		int bytesToCopy = seglen - 2;
		if (bytesToCopy < 0 || bytesToCopy > rawMessage.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] segment = new byte[bytesToCopy];
		rawMessage.get(segment, 0, bytesToCopy);
		// The stored segment leaves out the 2-byte length, and the return value includes it so
		// callers can advance curpos by the full wire length.
		segments.add(segment);
		return seglen;
	}                    


	// Reads a 32-byte OM message control header segment and records, from the prefix
	// flags (byte 15) of the first one, which optional header segments follow it. It returns
	// the message control header's full length.
        private int setMessageControlHeaderSegment(ByteBuffer rawMessage) {
            byte[] segment = new byte[32];
            rawMessage.get(segment, 0, 32);
            segments.add(segment);
            if (segments.size() > 1) {
                return 32;
            }
            
	    // Each prefix flag set adds one optional header segment and one bit in the OTMA header bitmap
	    byte prefixFlag = segment[15];
	    this.optionalHeaderLength = 0;
	    this.otmaHeaderBitmap = 0;
	    // The mask keeps the sign-extended high bits, so this tests only bit 0x80 of the flag
	    // byte, which widens to a negative int.
	    if((prefixFlag & 0xFFFFFF80) == 0xFFFFFF80) {
	        this.otmaHeaderBitmap = (byte)(this.otmaHeaderBitmap | 0x08);
	        this.optionalHeaderLength++;
	    }
	    if((prefixFlag & 0x40) == 0x40) {
	        this.otmaHeaderBitmap = (byte)(this.otmaHeaderBitmap | 0x04);
	        this.optionalHeaderLength++;
	    }
	    if((prefixFlag & 0x20) == 0x20) {
	        this.otmaHeaderBitmap = (byte)(this.otmaHeaderBitmap | 0x02);
	        this.optionalHeaderLength++;
	    }
		return 32;
	}
	
	@Override
	public byte[] getId() {
		return id;
	}

	public IMSOTMAHeaders getOtmaHeaders() {
		return otmaHeaders;
	}

	public Vector<IMSOTMAHeaders.MessageControlHeader> getBodyMCHeaders() {
		return bodyMCHeaders;
	}
	
	public static String getImsconnecttransportexceptionInvalidtype1outputmessage() {
		return IMSConnectTransportException_InvalidType1OutputMessage;
	}

	public static String getIdHwsjav() {
		return ID_HWSJAV;
	}

	@Override
	public byte[][] getUserData() {
		// collect the user data segments, each without its 2 leading bytes
		byte[][] userData = null;
		String responseId = this.getByteArrayAsString(id);
		if (ID_HWSJAV.compareTo(responseId) == 0) {
			int segmentCount = segments.size();
			// We don't need the first segments, nor the control headers between the data segments
			userData = new byte[(segmentCount-this.optionalHeaderLength) / 2][];
			for(int i = this.optionalHeaderLength + 1; i < segmentCount; i = i + 2) {
				int segmentLength = segments.get(i).length;
				int segmentUserDataLength = segmentLength - OFFSET;
				userData[(i-this.optionalHeaderLength - 1) / 2] = new byte[segmentUserDataLength];
				// The first 2 bytes of each stored user data segment are skipped, so a 10-byte
				// segment yields 8 bytes of data.
				System.arraycopy(segments.get(i), OFFSET, userData[(i-this.optionalHeaderLength - 1) / 2], 0, segmentUserDataLength);
			}
		}
		return userData;
	}
	/**
	 * Overloaded method to return single flattened user data
	 */
	@Override
	public byte[] getFlattenedUserData() {	
		byte[] userData=null;
		String responseId = this.getByteArrayAsString(id);
		if (ID_HWSJAV.compareTo(responseId) == 0) {
			int segmentCount = segments.size();
			// The total is summed first so the result array is allocated once with the exact size.
			int userDataLength=0;
			for(int i = this.optionalHeaderLength + 1; i < segmentCount; i = i + 2) {
				int segmentLength = segments.get(i).length;
				userDataLength += segmentLength - OFFSET;				
			}
			userData = new byte[userDataLength];
			int userDataOffset=0;
			for(int i = this.optionalHeaderLength + 1; i < segmentCount; i = i + 2) {
				int segmentLength = segments.get(i).length;
				int segmentUserDataLength = segmentLength - OFFSET;				
				System.arraycopy(segments.get(i), OFFSET, userData, userDataOffset, segmentUserDataLength);
				userDataOffset +=  segmentUserDataLength;
				
			}
		}
		return userData;
	}
}
