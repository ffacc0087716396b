package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Parses a type 2 output message; the last segment carries the response id and, for "*REQSTS*",
 * the return and reason codes.
 */
public class IMSType2OutputMessage extends AbstractIMSOutputMessage{

	/** Return codes that may be set on an error message */
	public final static int UNKNOWN_REASONCODE = -1;
	public final static int UNKNOWN_RETURNCODE = -1;
	public final static int UNKNOWN_RACFRETURNCODE = -1;

	/** Response information */
	private int returnCode = UNKNOWN_RETURNCODE;
	private int reasonCode = UNKNOWN_REASONCODE;
	private int racfReturnCode = 0;
	private int otmaReasonCode = 0;

	// Single byte flags
	private byte flag1;
	private byte protLevelFlag;

	// Special message type identifiers
	private static final String ID_CSMOKY = "*CSMOKY*";
	private static final String ID_REQSTS = "*REQSTS*";
	private static final String ID_REQMOD = "*REQMOD*";
	private static final String ID_CORTKN = "*CORTKN*";

	/** Constants */
	public static final String IRMID_HWSSMPL1 = "*SAMPL1*";

	private static final int OFFSET = 2;

	/**
	 * An IMS message of type 2 that is sent from IMS in response to a client.
	 *
	 * @param buf The payload of this message.
	 * @param encodingHint The encoding hint.
	 * @param irmId The id of the IMS Request Message.
	 * @throws IOException When the buffer cannot be read, or does not represent the message under question.
	 */
	public IMSType2OutputMessage(final ByteBuffer buf, final String encodingHint, final String irmId) throws IOException {
		// Segments are handled differently when no request id is given or the request id is
		// "*SAMPL1*".
		super(buf, encodingHint, irmId == null || IRMID_HWSSMPL1.equals(irmId));

		if (type == 2) {
			setheader();
			setResponseDetails();
		} else {
			final String err = GHBaseMessages.getInstance().getValue("IMSConnectTransportException_NoneType2MessagesNotRecognized");
			throw new IOException(err);
		}
	}

	/**
	 * @return Returns the returnCode.
	 */
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * @return Returns the reasonCode.
	 */
	public int getReasonCode() {
		return reasonCode;
	}

	/**
	 * @return Returns the racfReturnCode.
	 */
	public int getRacfReturnCode() {
		return racfReturnCode;
	}

	/**
	 * @return Returns the otmaReasonCode.
	 */
	public int getOtmaReasonCode() {
		return otmaReasonCode;
	}

	/**
	 * The first byte of a *CSMOKY* response segment.
	 *
	 * @return the flag1
	 */
	public byte getFlag1() {
		return flag1;
	}

	/**
	 * The second byte of a *CSMOKY* response segment.
	 *
	 * @return the protLevelFlag
	 */
	public byte getProtLevelFlag() {
		return protLevelFlag;
	}

	/**
	 * Sets the return code and reason code from the last segment of the response message. For *REQSTS* messages it
	 * also sets the RACF return code or the OTMA reason code.
	 *
	 */
	private void setResponseDetails() {
		// The response segment is always the last one; segments shorter than 10 bytes leave the
		// codes at their defaults.
		final byte[] responseSegment = getSegment(getSegmentCount() - 1);

		if (responseSegment.length >= 10) {

			id = new byte[8];
			// The id sits at bytes 2 to 9, after the two flag bytes.
			System.arraycopy(responseSegment, OFFSET, id, 0, 8);
			final String responseId = getByteArrayAsTrimmedString(id);

			if (0 == ID_CSMOKY.compareTo(responseId)) {

				returnCode = 0;
				reasonCode = 0;

				flag1 = responseSegment[0];
				protLevelFlag = responseSegment[1];

			} else if (responseSegment.length >= 18) {

				if (0 == ID_REQSTS.compareTo(responseId)) {

					returnCode = byteArrayToInt(responseSegment, 10);
					reasonCode = byteArrayToInt(responseSegment, 14);

					// We either set the racf or otma  reason code depending on the return code
					final int extendedCode = responseSegment[1];
					if (returnCode == 8 && reasonCode == 40) {

						// RACF return codes (used for security errors) are only reported when these codes are 8/40
						racfReturnCode = extendedCode;

					} else {

						// OTMA reason code
						otmaReasonCode = extendedCode;

					}
				}
			}
		}
	}

	/**
	 * From Documentation: Asterisk id: The second field is an asterisk id, an 8-byte id that starts with an asterisk (*) and ends with an asterisk. This id
	 * can be used by the client to severely check or minimally check the contents of the response message.
	 */
	private void setheader() {
		byte[] headerSegment = null;

		// The first segment with asterisks at bytes 2 and 9 supplies the id; with none, id keeps
		// whatever the base class set.
		for (int i = 0; i < getSegmentCount(); i++) {
			final byte[] segment = getSegment(i);
			if (segment.length > 9 && isAsterisk(segment[2]) && isAsterisk(segment[9])) {
				headerSegment = segment;
				break;
			}
		}

		if (headerSegment != null) {
			id = new byte[8];
			System.arraycopy(headerSegment, OFFSET, id, 0, 8);
		}

		setEncoding();
	}

	/*
	 * (non-Javadoc)
	 * @see com.talnoro.ibm.ims.connect.msg.AbstractIMSOutputMessage#getUserData()
	 */
	@Override
	public byte[][] getUserData() {
		byte[][] userData = null;
		final String responseId = getByteArrayAsString(id);

		// User data is only returned for "*CSMOKY*" replies; other ids give an empty array, not
		// null.
		if (0 == ID_CSMOKY.compareTo(responseId)) {
			final int segmentCount = segments.size();
			userData = new byte[segmentCount - 1][];
			// The last segment is the response segment and is not user data.
			for (int i = 0; i < segmentCount - 1; i++) {
				final int segmentLength = segments.get(i).length;
				final int segmentUserDataLength = segmentLength - OFFSET;
				userData[i] = new byte[segmentUserDataLength];
				System.arraycopy(segments.get(i), OFFSET, userData[i], 0, segmentUserDataLength);
			}
		} else {
			userData = new byte[0][0];
		}

		return userData;
	}

	/*
	 * (non-Javadoc)
	 * @see com.talnoro.ibm.ims.connect.msg.AbstractIMSOutputMessage#getFlattenedUserData()
	 */
	@Override
	public byte[] getFlattenedUserData() {
		byte[] userData = null;
		final String responseId = getByteArrayAsString(id);

		if (0 == ID_CSMOKY.compareTo(responseId)) {
			final int segmentCount = segments.size();
			int userDataLength = 0;
			for (int i = 0; i < segmentCount - 1; i++) {
				final int segmentLength = segments.get(i).length;
				userDataLength += segmentLength - OFFSET;
			}

			userData = new byte[userDataLength];
			int userDataOffset = 0;
			for (int i = 0; i < segmentCount - 1; i++) {
				final int segmentLength = segments.get(i).length;
				final int segmentUserDataLength = segmentLength - OFFSET;
				System.arraycopy(segments.get(i), OFFSET, userData, userDataOffset, segmentUserDataLength);
				userDataOffset += segmentUserDataLength;
			}
		} else {
			userData = new byte[0];
		}

		return userData;
	}

	/**
	 * Reads 4 bytes big-endian from offset; bytes 00 00 00 28 give 40. The caller must ensure
	 * offset + 4 fits the array.
	 */
	public static int byteArrayToInt(final byte[] b, final int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			final int shift = (4 - 1 - i) * 8;
			value += (b[i+offset] & 0x000000FF) << shift;
		}
		return value;
	}

}
