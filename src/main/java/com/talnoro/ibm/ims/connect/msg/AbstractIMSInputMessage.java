package com.talnoro.ibm.ims.connect.msg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * An IMS Input message.
 */
public abstract class AbstractIMSInputMessage extends IMSMessage {
	public static final String PROPERTYNAME_CLIENTID = "clientid";
	public static final String PROPERTYNAME_DATASTORE_NAME = "DatastoreName";
	public static final String PROPERTYNAME_TRAN_CODE = "TranCode";
	public static final String PROPERTYNAME_MESSAGE_TYPE = "MessageType";

	public static final String TIMER_SUFFIX_SECONDS = " seconds";
	public static final String TIMER_SUFFIX_MINUTES = " minutes";

	/* header fields */
	protected short rsv;
	protected int reserved;
	protected byte f5;
	protected byte timer;
	protected byte soct;
	protected byte es;
	protected byte[] clientId;

	/* body fields */
	protected byte[] tranCode;

	public AbstractIMSInputMessage(ByteBuffer bytes, String encodings) throws IOException {
		super(bytes, encodings, true);
		// Reads by absolute index, so the buffer position is not moved; the buffer needs at least
		// 21 bytes.
		byte byte20 = bytes.get(20);
		// type 1 when the high bit of byte 20 is set, type 2 otherwise
		if ((byte20 & 0x80) == 128) {
			this.type = 1;
		} else {
			this.type = 2;
		}
	}

	/**
	 * Read the header fields from the first segment in the segments Vector
	 */
	protected void setheader() {
		// The header is read in a fixed layout from the first segment; the offsets are relative to
		// that segment.
		ByteBuffer headerBuffer = ByteBuffer.wrap(segments.firstElement());
		rsv = headerBuffer.getShort();// 0-2
		id = new byte[8]; // 2-10
		headerBuffer.get(id, 0, 8);
		reserved = headerBuffer.getInt();// 10-14
		f5 = headerBuffer.get();// 14-15
		timer = headerBuffer.get();// 15-16
		soct = headerBuffer.get();// 16-17
		es = headerBuffer.get();// 17-18
		clientId = new byte[8];// 18-26
		headerBuffer.get(clientId, 0, 8);
	}

	/**
	 * Get the bytes representing the TranCode from the Body fields
	 * 
	 * @param offset
	 *            offset of the tran code in the segment
	 * @param segment
	 *            part of the Body fields
	 * @return byte[]
	 */

	protected byte[] getTranCodeInBody(int offset, byte[] segment) {
		int endIndex = -1;
		boolean firstBlankFound = false;
		byte blank = 64; // 32 for ascii - 64 for ebcdic - default value
		// to ebcdic encoding
		try {
			// Uses the blank of the message encoding when that encoding is known.
			blank = " ".getBytes(this.encoding)[0];
		} catch (UnsupportedEncodingException e) {
			/* keep the default */
		}

		if (segment != null && segment.length > offset) {
			// The first run of blanks is searched only up to index 9, or the end of a shorter segment.
			for (int i = offset; i < 10 && i < segment.length; i++) {
				if (segment[i] == blank) {
					firstBlankFound = true;
				}
				if (firstBlankFound && segment[i] != blank) {
					endIndex = i - 1;
					break;
				}
			}
			// the blanks run on past index 9: include those up to the next
			// non-blank byte
			if (firstBlankFound && endIndex == -1) {
				endIndex = Math.min(9, segment.length - 1);
				for (int i = 10; i < segment.length; i++) {
					if (segment[i] != blank) {
						endIndex = i - 1;
						break;
					}
				}
			}

			// if a blank was found, the tran code has been found and fill the
			// tranCode var
			if (firstBlankFound) {
				// Returned code spans from the offset through the last blank of the first run.
				byte[] retour = new byte[endIndex - offset + 1];
				System.arraycopy(segment, offset, retour, 0, retour.length);
				return retour;
			}
			// if no blank was found the tran code goes from
			// the offset to index 10 (or the segment end), including any blanks that follow
			endIndex = Math.min(10, segment.length);
			while (endIndex < segment.length && segment[endIndex] == blank) {
				endIndex++;
			}
			byte[] retour = new byte[endIndex - offset];
			System.arraycopy(segment, offset, retour, 0, retour.length);
			return retour;
		}
		return new byte[0];
	}

	/**
	 * Get the Message length
	 * 
	 * @return int
	 */
	@Override
	public int getLlll() {
		return this.llll;
	}

	public String getTimerAsString() {
		// Masked to read the byte unsigned, 0 to 255.
		long tl = timer & 0xff;
		float tf;
		String suffix = TIMER_SUFFIX_SECONDS;
		// Examples: 10 gives 0.1 seconds, 30 gives 0.5 seconds, 50 gives 11 seconds, 100 gives 2
		// minutes; above 147 gives 0.0 seconds.
		if (tl <= 25) {
			tf = (float) (tl * 0.01);
		} else if (tl <= 39) {
			tl -= 25;
			tf = (float) (0.25 + tl * 0.05);
		} else if (tl <= 98) {
			tl -= 39;
			tf = tl;
		} else if (tl <= 147) {
			tl -= 98;
			tf = tl;
			suffix = TIMER_SUFFIX_MINUTES;
		} else {
			tf = 0;
		}
		return Float.toString(tf) + suffix;
	}

	/**
	 * @return the socket connection type
	 */
	public SocketConnectionType getSocketConnectionType() {
		return SocketConnectionType.fromValue(soct);
	}

	public byte getES() {
		return es;
	}

	public String getClientIdAsString() {
		return getByteArrayAsTrimmedString(clientId);
	}

	public String getTranCodeAsString() {
		// Unlike the client id a null tranCode is not handled here; trim needs a non-null decoded
		// string.
		return getByteArrayAsString(tranCode).trim();
	}

	@Override
	public Map<String, String> toProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(PROPERTYNAME_ENCODING, getEncoding());
		properties.put(PROPERTYNAME_ID, getIdAsString());
		properties.put(PROPERTYNAME_CLIENTID, getClientIdAsString());
		properties.put(PROPERTYNAME_MESSAGE_TYPE, new Integer(this.type).toString());
		return properties;
	}

	@Override
	public String toDebugString() {
		StringBuilder debugData = new StringBuilder();
		debugData.append(PROPERTYNAME_ENCODING).append("=").append(getEncoding()).append("\n");
		debugData.append(PROPERTYNAME_ID).append("=").append(getIdAsString()).append("\n");
		debugData.append(PROPERTYNAME_CLIENTID).append("=").append(getClientIdAsString());
		try {
			for (int i = 0; i < this.getSegmentCount(); i++) {
				debugData.append("\nsegment ").append(new String(this.getSegment(i), this.encoding));
			}
		} catch (UnsupportedEncodingException e) {
			/* do nothing */
		}
		return debugData.toString();
	}
}
