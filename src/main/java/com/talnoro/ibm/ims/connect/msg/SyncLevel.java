package com.talnoro.ibm.ims.connect.msg;

/**
 * The sync level of an IMS message (the IRM F3 flag byte) and its byte value.
 */
public enum SyncLevel {
	NONE((byte) 0x00),

	CONFIRM((byte) 0x01),

	SYNCPT((byte) 0x02);

	private final byte value;

	private SyncLevel(final byte value) {
		this.value = value;
	}

	/**
	 * Returns null for any byte other than 0x00, 0x01 or 0x02.
	 */
	public static SyncLevel fromValue(final byte value) {
		// The raw byte is compared, so any other F3 value, a blank included, maps to null.
		for (SyncLevel syncLevel : values()) {
			if (syncLevel.value == value) {
				return syncLevel;
			}
		}
		return null;
	}
}
