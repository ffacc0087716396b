/*
 * Maps each commit mode to the single byte that carries it, and maps that byte back to the mode.
 */
package com.talnoro.ibm.ims.connect.msg;

/**
 * The commit mode of an IMS message and its byte value.
 */
public enum CommitMode {
	COMMIT_THEN_SEND((byte) 0x40),

	SEND_THEN_COMMIT((byte) 0x20);

	public static final CommitMode DEFAULT = COMMIT_THEN_SEND;

	private final byte value;

	private CommitMode(final byte value) {
		this.value = value;
	}

	public byte toValue() {
		return this.value;
	}

	/**
	 * Does a linear search over the values. A byte that matches no mode, such as 0x00, returns
	 * null, so callers must check for it.
	 */
	public static CommitMode fromValue(final byte value) {
		for (CommitMode commitMode : values()) {
			if (commitMode.value == value) {
				return commitMode;
			}
		}
		return null;
	}

	/**
	 * Returns the constant names in declaration order, as given by toString.
	 */
	public static String[] getDisplayStrings() {
		CommitMode[] values = CommitMode.values();
		String[] displayNames = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			displayNames[i] = values[i].toString();
		}
		return displayNames;
	}
}
