package com.talnoro.ibm.ims.connect.msg;

public enum InteractionType {
	// Supported interaction types
	ACK("ACK"),
	CANCELTIMER("CANCELTIMER"),
	ENDCONVERSATION("ENDCONVERSATION"),
	NAK("NAK"),
	RECEIVE("RECEIVE"),
	RESUMETPIPE("RESUMETPIPE"),
	SENDONLY("SENDONLY"),
	SENDONLY_CALLOUT_RESPONSE("SENDONLYCALLOUTRESPONSE"),
	SENDONLYACK("SENDONLYACK"),
	SENDONLYXCFORDEREDDELIVERY("SENDONLYXCFORDDLV"),
	SENDRECV("SENDRECV");

	/** The default interaction type */
	public static final InteractionType DEFAULT = SENDRECV;

	private final String value;

	/**
	 * Private constructor
	 *
	 * @param value The String value for this interaction type.
	 */
	private InteractionType(final String value) {
		this.value = value;
	}

	/**
	 * @return This value as a String.
	 */
	public String toValue() {
		return value;
	}

	/**
	 * Instantiate an InteractionType from a given String value.
	 *
	 * @param value The String for which an InteractionType will be created
	 * @return The InteractionType corresponding to the given String value, or <code>null</code> if none matches.
	 */
	public static InteractionType fromValue(final String value) {
		for (final InteractionType irmInteractionType : values()) {
			if (irmInteractionType.value.equals(value)) {
				return irmInteractionType;
			}
		}
		return null;
	}

	/**
	 * From documentation: f3 must be 0x10 if f4 is "S", otherwise, 0.  Additionally,
	 * f3 must be 0x00 if f4 is NOT "S". Looking at this and the following tables:
	 *
	 *  Type F3 F4 Send from client             Recv on server
	 *  - -- -- -----------------------------  --------------
	 *  2    00 00 Send and receive             Send and receive
	 *
	 *  2    10 S  Send only                    Receive only
	 *
	 *  Type F3 F4 Send from server             Recv on client
	 *  - -- -- -----------------------------  --------------
	 *  2    10 S  Send without terminating TP  Send and receive
	 *
	 * Since F3/F4 for server is always F4=00 and the only overlapping case is when F4="S", we can parse the
	 * F3 byte as if no F4 was present.
	 *
	 * @param irmF3Value	The F3 value
	 * @param irmF4Value	The F4 value
	 * @return	An instance of InteractionType corresponding to the given F3AndF4 value.
	 */
	public static  InteractionType fromF3AndF4Values(final byte irmF3Value, final char irmF4Value) {

		// The F4 character selects the type; F3 matters only for "S", where 0x10 means ordered XCF
		// delivery.
		switch (irmF4Value) {
			case 'S':
				switch (irmF3Value) {
					case 0x10:
						return SENDONLYXCFORDEREDDELIVERY;
					default:
						return SENDONLY;
				}
			case ' ':		// Blank
				return SENDRECV;
			case 'A':
				return ACK;
			case 'N':
				return NAK;
			case 'K':
				return SENDONLYACK;
			case 'R':
				return RESUMETPIPE;
			case 'D':
				return ENDCONVERSATION;
			case 'C':
				return CANCELTIMER;
			case 'M':
				return SENDONLY_CALLOUT_RESPONSE;
			default:
				// This case is unsupported
				return null;
		}

	}

	/**
	 * Parses a subset of the OTMA (IO PCB header) in the type 1 message (output) into an instance of InteractionType
	 *
	 * @param bt1_message_type					the message type (in the IO PCB)
	 * @param bt1_send_message					the response indicator
	 * @return									the corresponding interaction type, or <code>null</code> if none matches
	 */
	public static  InteractionType fromType1OTMAHeaderValues(final byte bt1_message_type, final byte bt1_send_message) {
		// Bits 0x80 or 0x40 mark a data message, where bit 0x08 separates send-only from
		// send-receive; bit 0x20 messages are decided by the send-message byte.
		if((bt1_message_type & 0x80) == 0x80 ||
			(bt1_message_type & 0x40) == 0x40) {
			if( (bt1_message_type & 0x08) != 0x08) {
					return SENDRECV ;
			} else {
				return SENDONLY ;
			}
		} else if((bt1_message_type & 0x20) == 0x20) {
				if( (bt1_send_message & 0x80) ==  0x80) {
					return ACK;
				} else if ( (bt1_send_message & 0x40) ==  0x40 ) {
					return NAK;
				} else if( (bt1_send_message & 0x08) == 0x08) {
					return SENDONLY_CALLOUT_RESPONSE;
				}
		} else if((bt1_message_type & 0x10) == 0x10 ) {
				return RESUMETPIPE;
		}

		// Also reached for bit 0x20 messages whose send-message byte has none of 0x80, 0x40 or
		// 0x08 set.
		return null;

	}

	/**
	 * @return An array of String that represents the diplay/string value of each interaction type
	 */
	public static String[] getDisplayStrings() {
		final InteractionType[] values = InteractionType.values();
		final String[] displayNames = new String[values.length];
		for (int i = 0; i < values.length; ++i) {
			// Display strings are the constant names, which can differ from toValue, for example
			// SENDONLY_CALLOUT_RESPONSE against "SENDONLYCALLOUTRESPONSE".
			displayNames[i] = values[i].toString();
		}
		return displayNames;
	}
}
