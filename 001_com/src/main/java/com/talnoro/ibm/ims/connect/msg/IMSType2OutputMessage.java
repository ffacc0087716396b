package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class represents a type 2 output message. The message that
 * contains application return data, along with other miscellaneous
 * data related to the message sent.
 * 
 * The last segment is the response segment holding the response ID
 * (*CSMOKY* or *REQSTS*) and, for *REQSTS*, the return and reason codes.
 * The segments before it hold the user data.
 *
 */
public class IMSType2OutputMessage extends AbstractIMSOutputMessage {

	public static final int UNKNOWN_REASONCODE = -1;
	public static final int UNKNOWN_RETURNCODE = -1;
        public static final int UNKNOWN_RACFRETURNCODE = -1;
	private int returnCode = UNKNOWN_RETURNCODE;
	private int reasonCode = UNKNOWN_REASONCODE;
	private int racfReturnCode = 0;
	private int otmaReasonCode = 0;
	private byte flag1;
	private byte protLevelFlag;
	private static final String ID_CSMOKY="*CSMOKY*";
	private static final String ID_REQSTS="*REQSTS*";
	private static final String ID_REQMOD="*REQMOD*";
	private static final String ID_CORTKN="*CORTKN*";
	private static final int OFFSET = 2;

	/**
	 * Construct a Type 2 output message from an incoming raw message.
	 * 
	 * @param inputMessage
	 * @throws IOException
	 */
	public IMSType2OutputMessage(final ByteBuffer inputMessage) throws IOException {
		super(inputMessage);
		
		if (type == 2){
			// single raw ims response message as a byte array
			// need to extract the application raw data elements
			setheader();
			setResponseDetails();
		} else {
			String message = GHBaseMessages.getInstance().getValue("IMSConnectTransportException_NoneType2MessagesNotRecognized"); //$NON-NLS-1$
			throw new IOException(message);
		}
	}

	public int getReturnCode() {
		return returnCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public int getRacfReturnCode() {
		return racfReturnCode;
	}

	public int getOtmaReasonCode() {
		return otmaReasonCode;
	}

	public byte getFlag1() {
		return flag1;
	}

	public byte getProtLevelFlag() {
		return protLevelFlag;
	}

	private void setResponseDetails() {
		// The response ID lives in the last segment, so user data is every segment before it.
		byte[] responseSegment = getSegment(getSegmentCount() - 1);
		// At least 10 bytes are needed for 2 flag bytes plus the 8-byte ID; a shorter segment
		// leaves the codes at their defaults.
		if (responseSegment.length >= 10) {
                    // the 8-byte ID follows the first 2 bytes of the response segment
			id = new byte[8];
			System.arraycopy(responseSegment, OFFSET, id, 0, 8);
			String responseId = this.getByteArrayAsTrimmedString(id);
			if (ID_CSMOKY.compareTo(responseId) == 0) {
				returnCode = 0x00;
				reasonCode = 0x00;
				flag1 = responseSegment[0];
				protLevelFlag = responseSegment[1];
			}
			else if (responseSegment.length >= 18 && ID_REQSTS.compareTo(responseId) == 0) {
				returnCode = byteArrayToInt(responseSegment, 10);
				reasonCode = byteArrayToInt(responseSegment, 14);
				int extendedCode = responseSegment[1];
				// Byte 1 is a RACF return code only for return code 8 with reason 0x28; in every
				// other case it is kept as the OTMA reason code.
				if(returnCode == 0x0008 && reasonCode == 0x0028) {
					racfReturnCode = extendedCode;
				}
				else {
					otmaReasonCode = extendedCode;
				}
			}
		}
	}

	private void setheader() {
		// ID field will be somewhere in the response segments. Needs to be identified from the segments
		byte[] headerSegment = null;
		for (int i = 0; i < getSegmentCount(); i++) {
			// get the segment from the output message
			byte[] segment = getSegment(i);
			// check if length of segment is longer than 9 and bytes 3 and 10 are asterisks
			if (segment.length > 9 && isAsterisk(segment[2]) && isAsterisk(segment[9])) {
				// This segment looks like it contains the ID
				headerSegment = segment;
				// dont need to go any further, get outta here.
				break;
			}
		}


		// If no segment matches, id is left as set by the superclass.
		if (headerSegment != null) {
			// extract the ID field of the segment passed back from IMS.
			id = new byte[8];
			System.arraycopy(headerSegment, OFFSET, id, 0, 8);
		}
		// set the encoding
		this.setEncoding();
	}

	/*	(non-Javadoc)
	 * @see com.talnoro.ibm.ims.connect.msg.IMSOutputMessage#getUserData()
	 */
	@Override
	public byte[][] getUserData() {
		// collect the user data segments, one byte array per segment.
		byte[][] userData=null;
		String responseId = this.getByteArrayAsString(id);
		// Only a *CSMOKY* response carries user data; any other ID yields an empty array instead
		// of null.
		if (ID_CSMOKY.compareTo(responseId) == 0) {
			int segmentCount = segments.size();
			userData = new byte[segmentCount-1][];
			for(int i = 0; i < segmentCount - 1; i = i + 1){
				int segmentLength = segments.get(i).length;
				int segmentUserDataLength = segmentLength - OFFSET;
				userData[i] = new byte[segmentUserDataLength];
				System.arraycopy(segments.get(i), OFFSET, userData[i], 0, segmentUserDataLength);
			}
		}
		else {
			userData = new byte[0][0];
		}
		return userData;
	}
	
	/**
	 * Overloaded method to return single flattened user data
	 */
	@Override
	public byte[] getFlattenedUserData() {
		// concatenate all the user data segments to create a single User Data byte array.
		byte[] userData=null;
		String responseId = this.getByteArrayAsString(id);
		if (ID_CSMOKY.compareTo(responseId) == 0) {
			int segmentCount = segments.size();
			int userDataLength=0;
			for(int i = 0; i < segmentCount - 1; i = i + 1){
				int segmentLength = segments.get(i).length;
				userDataLength += segmentLength - OFFSET;				
			}
			userData = new byte[userDataLength];
			int userDataOffset=0;
			for(int i = 0; i < segmentCount - 1; i = i + 1){
				int segmentLength = segments.get(i).length;
				int segmentUserDataLength = segmentLength - OFFSET;				
				System.arraycopy(segments.get(i), OFFSET, userData, userDataOffset, segmentUserDataLength);
				userDataOffset +=  segmentUserDataLength;				
			}
		}
		else {
			userData = new byte[0];
		}
		return userData;
	}

	/**
	 * Unpacks a 4-byte big-endian integer from a byte array
	 * 
	 * @param b - byte array to unpack from
	 * @param ptr - location in the source array of the beginning of the integer
	 * @return int
	 */
	public static int byteArrayToInt(byte[] b, int ptr) {
		 // byte array is an unsigned value. Int value will be signed.
	     // Will result in a int that we don't expect
		int result = 0;
		for (int i = 0; i < 4; i++) {
			// byte is signed. Will interpret the byte as signed and get a neg value.
			// expect a pos value.
			int shift = (4 - 1 - i) * 8;
			// Masking with 0xFF stops a negative byte from sign-extending; bytes 0x00 0x00 0x01
			// 0x02 give 258.
			result = result + ((b[i + ptr] & 0x000000FF) << shift);
		}
		return result;
	}	
}
