package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Parses a type 1 output message whose segment list is laid out as: one 32-byte message control
 * header, one length-prefixed segment per optional OTMA header flagged in it, then alternating
 * data segments and further 32-byte control headers.
 */
public class IMSType1OutputMessage extends AbstractIMSOutputMessage {
	/** Localization Constants*/
	public static final String IMSConnectTransportException_InvalidType1OutputMessage = "IMSConnectTransportException_InvalidType1OutputMessage";

	/** Attributes to hold internal details of message*/
	private final IMSOTMAHeaders otmaHeaders;
	private final Vector<IMSOTMAHeaders.MessageControlHeader> bodyMCHeaders = new Vector<IMSOTMAHeaders.MessageControlHeader>();
	private static final String ID_HWSJAV = "*HWSJAV*";

	private byte otmaHeaderBitmap;
	private int optionalHeaderLength;

	private static final int OFFSET = 2;

	/**
	 * An IMS message of type 1 that is created by IMS in response to an input message sent from a client to IMS.
	 *
	 * @param buf The payload of this message.
	 * @param encodingHint The encoding hint.
	 * @throws IOException When the buffer cannot be read, or does not represent the message under question.
	 */
	public IMSType1OutputMessage(final ByteBuffer buf, final String encodingHint) throws IOException {
		// The base constructor reads the type and segments the buffer through segmentMessage, so
		// id, optionalHeaderLength and otmaHeaderBitmap are already set when this body runs.
		super(buf, encodingHint, true);

		// Validate
		if (type != 1) {
			final String err = GHBaseMessages.getInstance().getValue("IMSConnectTransportException_NoneType1MessagesNotRecognized");
			throw new IOException(err);
		}

		// Process & Validate
		final String responseId = getByteArrayAsTrimmedString(id);
		// Only the trimmed "*HWSJAV*" id is accepted; any other id fails construction.
		if (0 != ID_HWSJAV.compareTo(responseId)) {
			final String err = GHBaseMessages.getInstance().getValue(IMSType1OutputMessage.IMSConnectTransportException_InvalidType1OutputMessage);
			throw new IOException(err);
		}

		// The leading control header plus its optional headers occupy indexes 0 to
		// optionalHeaderLength, so with two flagged headers the sublist is segments 0 to 2.
		otmaHeaders = new IMSOTMAHeaders(segments.subList(0, optionalHeaderLength + 1), getEncoding(), otmaHeaderBitmap);

		setBody();
	}

	/**
	 * From documentation:
	 * Message Control Header: The message control header is a 32-byte header that describes the body of a type 1 message.
	 * This header is not preceded by a message segment length value.
	 *
	 */
	private void setBody() {
		// There will always be at least one bodyMCHeaders (for the data in the segment after the bodyMCHeaders) and zero or more optional bodyMCHeaders
		// Loop till the end of segments are reached.
		for (int i=optionalHeaderLength+2; i < segments.size(); i+=2) {
			// length is not included for the MessageControlHeader- segment length
			ByteBuffer bb = ByteBuffer.wrap(segments.get(i));
			IMSOTMAHeaders.MessageControlHeader mch = new IMSOTMAHeaders.MessageControlHeader(bb, getEncoding());
			bodyMCHeaders.add(mch);
		}

	}

	@Override
	protected void segmentMessage(final ByteBuffer buf) {

		int curpos = 0;
		// llll counts its own 4 bytes, so only llll - 4 bytes remain to scan after it.
		final int bytesToScan = llll - 4;
		id = new byte[8];
		buf.get(id, 0, 8);
		curpos += 8;

		setEncoding();

		// Some Type 1 Output messages do not contain any userdata
		// (i.e. the IMS reply message is an empty string). Avoid
		// reading past the end of the buffer by checking if we have
		// exhausted scanning the message before continuing.
		if (curpos < bytesToScan) {
			// The optional header count comes from the flag byte of this first control header, so
			// it must be read before the loop below.
			curpos += setMessageControlHeaderSegment(buf);

			// Read one length-prefixed segment per optional header
			for (int i=0; i<optionalHeaderLength; i++) {
				if (!(curpos < bytesToScan)) {
					return;
				}
				curpos += setSegmentWithLength(buf);
			}

			if (curpos < bytesToScan) {
				// The first data segment follows the optional headers; after it, each further
				// control header is followed by another data segment.
				curpos += setSegmentWithLength(buf);

				while (curpos < bytesToScan) {
					// Later control headers leave optionalHeaderLength and otmaHeaderBitmap as the
					// first control header set them.
					curpos += setMessageControlHeaderSegment(buf);
					if (curpos < bytesToScan) {
						curpos += setSegmentWithLength(buf);
					}
				}
			}
		}
	}

	private int setSegmentWithLength(final ByteBuffer buf) {
		// The 2-byte segment length includes the length field itself; the returned value therefore
		// advances curpos by the whole segment.
		final int seglen = buf.getShort();
		final int bytesToCopy = seglen - 2;

		// Rejects a length that would read past the buffer instead of failing later with a buffer
		// underflow.
		if (!(buf.remaining() >= bytesToCopy)) {
			throw new RuntimeException("Invalid segment length of " + bytesToCopy + ", buffer only contains " + buf.remaining());
		}
		final byte segment[] = new byte[bytesToCopy];
		buf.get(segment, 0, bytesToCopy);
		// The stored segment omits the length prefix.
		segments.add(segment);
		return seglen;
	}

	/**
	 * Control headers have no length prefix and are always 32 bytes; byte 15 of the first one
	 * carries the optional header flags.
	 */
	private int setMessageControlHeaderSegment(final ByteBuffer buf) {
		final byte segment[] = new byte[32];
		buf.get(segment, 0, 32);
		segments.add(segment);
		if (segments.size() > 1) {
			return 32;
		}

		final byte flag = segment[15];
		optionalHeaderLength = 0;
		otmaHeaderBitmap = 0;

		// Each set high flag bit maps to a bitmap bit and adds one optional header; flags 0x80,
		// 0x40 and 0x20 together give bitmap 0x0E and three headers.
		if ((flag & 0x80) == 0x80) {
			otmaHeaderBitmap = (byte) (otmaHeaderBitmap | 8);
			optionalHeaderLength += 1;
		}

		if ((flag & 0x40) == 0x40) {
			otmaHeaderBitmap = (byte) (otmaHeaderBitmap | 4);
			optionalHeaderLength += 1;
		}

		if ((flag & 0x20) == 0x20) {
			otmaHeaderBitmap = (byte) (otmaHeaderBitmap | 2);
			optionalHeaderLength += 1;
		}

		return 32;
	}

	/**
	 * @return the IMSConnectTransportException_InvalidType1OutputMessage key
	 */
	public static String getImsconnecttransportexceptionInvalidtype1outputmessage() {
		return IMSConnectTransportException_InvalidType1OutputMessage;
	}

	@Override
	public byte[] getId() {
		// this is always '*HWSJAV*', but for the base class to process it needs to be available
		return id;
	}

	/**
	 * @return the otmaHeaders
	 */
	public IMSOTMAHeaders getOtmaHeaders() {
		return otmaHeaders;
	}

	/**
	 * @return the bodyMCHeaders
	 */
	public Vector <IMSOTMAHeaders.MessageControlHeader> getBodyMCHeaders() {
		return bodyMCHeaders;
	}

	/**
	 * @return the id_hwsjav
	 */
	public static String getIdHwsjav() {
		return ID_HWSJAV;
	}

	/*
	 * (non-Javadoc)
	 * @see com.talnoro.ibm.ims.connect.msg.AbstractIMSOutputMessage#getUserData()
	 */
	@Override
	public byte[][] getUserData() {
		byte[][] userData = null;
		final String responseId = getByteArrayAsString(id);

		if (0 == ID_HWSJAV.compareTo(responseId)) {
			final int segmentCount = segments.size();
			// One entry per data segment: the control headers between them are left out.
			userData = new byte[(segmentCount - optionalHeaderLength) / 2][];
			for (int i=optionalHeaderLength+1; i<segmentCount; i+=2) {
				final int segmentLength = segments.get(i).length;
				// Skips the first OFFSET bytes of each data segment.
				final int segmentUserDataLength = segmentLength-OFFSET;
				userData[(i-optionalHeaderLength-1)/2] = new byte[segmentUserDataLength];
				System.arraycopy(segments.get(i), OFFSET, userData[(i-optionalHeaderLength-1)/2], 0, segmentUserDataLength);
			}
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

		// For any id other than "*HWSJAV*" the result is null.
		if (0 == ID_HWSJAV.compareTo(responseId)) {
			final int segmentCount = segments.size();
			int userDataLength = 0;
			for (int i=optionalHeaderLength+1; i<segmentCount; i+=2) {
				final int segmentLength = segments.get(i).length;
				userDataLength += segmentLength-OFFSET;
			}

			userData = new byte[userDataLength];
			int userDataOffset = 0;
			for (int i=optionalHeaderLength+1; i<segmentCount; i+=2) {
				final int segmentLength = segments.get(i).length;
				final int segmentUserDataLength = segmentLength-OFFSET;
				System.arraycopy(segments.get(i), OFFSET, userData, userDataOffset, segmentUserDataLength);
				userDataOffset+=segmentUserDataLength;
			}
		}

		return userData;
	}

}
