package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Map;
import java.util.Vector;

public abstract class IMSMessage {
	public static final int IMS_TYPE1_INPUT_MESSAGE = 0;
	public static final int IMS_TYPE2_INPUT_MESSAGE = 1;
	public static final int IMS_TYPE1_OUTPUT_MESSAGE = 2;
	public static final int IMS_TYPE2_OUTPUT_MESSAGE = 3;
	public static final int IMS_UNKNOWN_MESSAGE = 4;

	public static final String IMSConnectTransportException_invalidMessageLength = "IMSConnectTransportException_invalidMessageLength";
	public static final String IMSConnectTransportException_NoneType2MessagesNotRecognized = "IMSConnectTransportException_NoneType2MessagesNotRecognized";
	public static final String IMSConnectTransportException_NoneType1MessagesNotRecognized = "IMSConnectTransportException_NoneType1MessagesNotRecognized";

	public static final String PROPERTYNAME_ENCODING = "encoding";
	public static final String PROPERTYNAME_ID = "id";

	protected static final String CHARSET_USASCII = "US-ASCII";
	protected static final String ENCODING_CP037 = "cp037"; // EBCDIC
	protected static final String ENCODING_CP1252 = "cp1252"; // ASCII
	protected static final String ENCODING_UTF8 = "utf8";
	protected static final String ENCODING_UCS2 = "ucs2";

	// the encoding as currently stored.
	protected String encoding = null;

	// the type of this control message.
	protected int type = IMS_TYPE1_INPUT_MESSAGE;

	// the message length of this message including the length fields.
	// there are messages without that field, and they will have a length of
	// -1.
	protected int llll = 0;

	// the complete ID, i.e. the first 8 bytes of
	// the control section of the message.
	protected byte[] id;

	// Segments of message without length fields
	protected final Vector<byte[]> segments = new Vector<byte[]>();

	protected IMSMessage(ByteBuffer messageBuffer, String encoding, boolean isIMSConnect) throws IOException {
		this.encoding = encoding;

		/*
		 * Messages with a length field start with an int holding the total
		 * message length; other messages have none.
		 */
		if (isIMSConnect) {
			int messageLength = messageBuffer.limit();

			// Only read the length field if the message has at least 20 bytes
			if (messageLength >= 20) {
				this.llll = messageBuffer.getInt();

				// The stated length must equal the buffer limit exactly, otherwise the message is
				// rejected.
				if (messageLength != this.llll) {
					String errorMessage = GHBaseMessages.getInstance()
							.getValue("IMSConnectTransportException_invalidMessageLength");
					throw new IOException(errorMessage);
				}
			}
		} else {
			this.llll = -1;
		}

	}

	/**
	 * 
	 * Constructs the message as a list of segments as they are encoded in the
	 * buffer
	 * 
	 * @param messageBuffer
	 */
	protected void segmentMessage(ByteBuffer messageBuffer) {
		int curpos = 0;
		// Note that the stream to read up to depends on whether there is
		// segment length information
		// or not
		int bytesToScan = -1;
		if (this.llll != -1) {
			// The four byte length field is already consumed, so only the rest is scanned.
			bytesToScan = this.llll - 4;
		} else {
			bytesToScan = messageBuffer.limit();
		}
		while (curpos < bytesToScan) {
			// The segment length is a signed short, so values above 32767 read as negative and
			// fail the check below.
			int seglen = messageBuffer.getShort();
			// the segment read includes the 2 bytes for the segment length
			// itself, so subtract 2
			// from the amount of data to copy to read
			int bytesToCopy = seglen - 2;
			if (bytesToCopy < 0) {
				throw new RuntimeException("Read segment length of " + seglen
						+ " which is less than the size of the segment length field");
			}
			if (messageBuffer.remaining() < bytesToCopy) {
				throw new RuntimeException("Read segment length of " + seglen
						+ " which is more that the available data in the buffer");
			}

			byte[] segment = new byte[bytesToCopy];
			messageBuffer.get(segment, 0, bytesToCopy);
			segments.add(segment);
			// Counts the length field too, so for example a segment of length 10 advances by 10
			// and copies 8 bytes.
			curpos += seglen;
			// Without a length field, stop after a segment holding an id
			// delimited by asterisks
			if (this.llll == -1) {
				// Segments shorter than 10 bytes cannot hold the id at offset 2 and are skipped
				// for the stop check.
				if (segment.length < 10) {
					continue;
				}
				byte[] idb = new byte[8];
				System.arraycopy(segment, 2, idb, 0, 8);
				if (isAsterisk(idb[0]) && isAsterisk(idb[7])) {
					break;
				}
			}
		}
	}

	/**
	 * Get the byte array as a trimmed String
	 * 
	 * @param array
	 * 
	 * @return the trimmed string from the given byte array; null if the array
	 *         is null
	 */
	protected String getByteArrayAsTrimmedString(byte[] array) {
		String result = getByteArrayAsString(array);
		if (result != null) {
			result = result.trim();
		}
		return result;
	}

	/**
	 * Get the byte array as a String
	 * 
	 * @param array
	 * 
	 * @return the string from the given byte array; null if the array is null
	 */
	protected String getByteArrayAsString(byte[] array) {
		if (array == null) {
			return null;
		}
		String strArray = null;
		try {
			strArray = new String(array, this.encoding);
		} catch (UnsupportedEncodingException e) {
			/* do nothing */
		}
		return strArray;
	}

	/**
	 * Accessor for the message id
	 * 
	 * @return the raw id bytes
	 */
	public byte[] getId() {
		return this.id;
	}
	
	/**
	 * Accessor for the message id, decoded with the message encoding and
	 * trimmed
	 * 
	 * @return String
	 */
	public String getIdAsString() {
		return getByteArrayAsTrimmedString(this.id);
	}

	/**
	 * Accessor for the message segments
	 * 
	 * @return the segments
	 */
	public byte[] getSegment(int index) {
		return this.segments.elementAt(index);
	}

	/**
	 * @return the length of the message including the length field, or -1 if
	 *         the message has no length field.
	 */
	public int getLlll() {
		return this.llll;
	}

	/**
	 * @return the number of segments in the message
	 */
	public int getSegmentCount() {
		return this.segments.size();
	}

	/**
	 * Accessor for the message encoding
	 * 
	 * @return String
	 */
	public String getEncoding() {
		return this.encoding;
	}

	/**
	 * Guess the encoding from the id bytes if none is set
	 */
	protected void setEncoding() {
		if (this.encoding == null || this.encoding.trim().length() == 0) {
			// Check whether the id decodes as US-ASCII
			CharsetDecoder d = Charset.forName(CHARSET_USASCII).newDecoder();
			try {
				// Only the id is checked, so id must be set before this is called.
				d.decode(ByteBuffer.wrap(this.id));
				// The id is valid ASCII, so assume cp1252
				this.encoding = ENCODING_CP1252;
			} catch (CharacterCodingException e) {
				// The id is not ASCII, so assume ebcdic
				this.encoding = ENCODING_CP037;
			}
		}
	}
	
	/**
	 * Set the encoding for this IMSMessage
	 * 
	 * @param encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	// '*' in EBCDIC (0x5C) or in ASCII (0x2A)
	public static boolean isAsterisk(byte byteToCheck) {
		return byteToCheck == 92 || byteToCheck == 42;
	}

	public abstract byte[][] getUserData();

	public abstract byte[] getFlattenedUserData();

	public abstract Map<String, String> toProperties();

	public abstract String toDebugString();

	/**
	 * Determines the message type from buffer
	 * 
	 * @param isInputMessage
	 * @param byteBuffer
	 * @param clientId
	 * @return the type of message
	 */
	public static int getIMSMessageType(boolean isInputMessage, ByteBuffer byteBuffer, String clientId) {
		// Type 1 input is flagged by the high bit of byte 20; the buffer must be at least 21
		// bytes.
		if (byteBuffer == null || byteBuffer.array().length == 0) {
			return IMS_UNKNOWN_MESSAGE;
		} else if (isInputMessage) {
			byte byte20 = byteBuffer.get(20);
			byteBuffer.rewind();
			if ((byte20 & 0x80) == 128) {
				return IMS_TYPE1_INPUT_MESSAGE;
			} else {
				return IMS_TYPE2_INPUT_MESSAGE;
			}
		} else {
			/*
			 * First we check if we have an Exit or Socket Client Id and if we
			 * do then we know what the message type is.
			 */
			if (null != clientId && clientId.trim().length() != 0 && !"*SAMPL1*".equals(clientId)) {
				return IMS_TYPE2_OUTPUT_MESSAGE;
			}

			byte[] messagePart = new byte[8];

			// The id is read after the four byte length field, then the buffer is rewound for the
			// caller.
			byteBuffer.position(4);
			byteBuffer.get(messagePart, 0, 8);
			byteBuffer.rewind();

			if (isAsterisk(messagePart[0]) && isAsterisk(messagePart[7])) {
				return IMS_TYPE1_OUTPUT_MESSAGE;
			} else {
				return IMS_TYPE2_OUTPUT_MESSAGE;
			}
		}
	}
}
