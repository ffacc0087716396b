package com.zaldarex.proxy.tcp.mqtt.impl;

import org.jboss.netty.buffer.ChannelBuffer;

public class MQTTMessageWrapper {

    int msgLength = 0;
    int lengthSize = 0;

    byte header1;

    boolean complete = false;

	/**
	 * The reader index is reset in finally, so parsing never consumes bytes from buf.
	 */
	public MQTTMessageWrapper(final ChannelBuffer buf) {
		try {
			buf.markReaderIndex();
			// Read MQTT header & the variable length of the message
			header1 = buf.readByte();
			int multiplier = 1;
			int digit;
			do {
				lengthSize++;
				digit = buf.readByte();
				// Seven bits per byte, low group first: bytes 0xC1 0x02 give 65 + 2*128 = 321.
				msgLength += (digit & 0x7F) * multiplier;
				multiplier *= 0x80;
				// If MSB set, and nothing left to read, return without marking complete
				if ((digit & 0x80) > 0 && !buf.readable()) {
					return;
				}
			// The length field has at most 4 bytes
			} while (lengthSize < 4 && (digit & 0x80) > 0);


			// Counted after the header and length bytes, so only the body must be buffered.
			complete = (buf.readableBytes() >= msgLength);
		} finally {
			buf.resetReaderIndex();
		}
	}

    public boolean isComplete() {
        return complete;
    }

	public int getLengthSize() {
		return lengthSize;
	}
	
    public int getMessageLength() {
    	// Adds the one header byte: a 321-byte body with 2 length bytes gives 324.
    	return msgLength + lengthSize + 1;
    }
    
    public int getVariableAndPayloadLength() {
    	return msgLength;
    }

	public byte getType() {
		return (byte) ((header1 & 0xF0) >> 4);
	}

	public boolean getDupFlag() {
		return (header1 & 0x08) == 0x08;
	}

	public int getQoS() {
		return (header1 & 0x06) >> 1;
	}

	public boolean getRetain() {
		return (header1 & 0x01) == 1;
	}

}
