/*
 * Turns an output message buffer into a message type and a list of segments. When isMessageSetup
 * is true, the superclass constructor has already read and checked the 4-byte length prefix, so
 * the 8 bytes read next follow it. An asterisk at both ends of those 8 bytes marks type 1. The
 * user data accessors return null.
 */
package com.talnoro.ibm.ims.connect.msg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIMSOutputMessage extends IMSMessage {
	private static final String EQUALS = " = ";
	private static final String DELIM = "\n";

	public AbstractIMSOutputMessage(ByteBuffer messageBuffer, String encodingType, boolean isMessageSetup) throws IOException {
		super(messageBuffer, encodingType, isMessageSetup);

		byte[] idToTest = new byte[8];
		messageBuffer.get(idToTest, 0, 8);
		// type 1 when the id is delimited by asterisks, type 2 otherwise
		if (isAsterisk(idToTest[0]) && isAsterisk(idToTest[7])) {
			this.type = 1;
		} else {
			this.type = 2;
		}
		// Reading the 8 bytes moved the buffer position. Reset it to just after the length prefix,
		// or to the start when there is none, so that segmentMessage reads a segment length first.
		if (isMessageSetup) {
			messageBuffer.position(4);
		} else {
			messageBuffer.position(0);
		}
		segmentMessage(messageBuffer);
	}

	@Override
	public byte[][] getUserData() {
		return null;
	}

	@Override
	public byte[] getFlattenedUserData() {
		return null;
	}

	@Override
	public Map<String, String> toProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(PROPERTYNAME_ENCODING, getEncoding());
		properties.put(PROPERTYNAME_ID, getIdAsString());
		return properties;
	}

	@Override
	public String toDebugString() {
		String debugData = "";
		debugData = debugData + PROPERTYNAME_ENCODING + EQUALS + getEncoding() + "\n";
		debugData = debugData + PROPERTYNAME_ID + EQUALS + getIdAsString() + "\n";

		try {
			for (int i = 0; i < this.getSegmentCount(); i++) {
				debugData = debugData + "\tsegment " + i + " = " + new String(this.getSegment(i), this.encoding)
						+ "\n";
			}
		} catch (UnsupportedEncodingException e) {
			/* do nothing */
		}
		return debugData;
	}

	/**
	 * Get the message id, not trimmed
	 * 
	 * @return String
	 */
	@Override
	public String getIdAsString() {
		// Unlike the inherited version, this keeps the trailing blanks.
		return getByteArrayAsString(id);
	}
}
