package com.talnoro.ibm.ims.connect.msg;

/**
 * Each constant maps to the byte sent for that socket connection mode; IRM_TRAN (0x00) is the
 * default.
 */
public enum SocketConnectionType {

	// Socket connection types
	IRM_SOCT_PER((byte)0x10),
	IRM_TRAN((byte)0x00),
	IRM_SOCT_NONPER((byte)0x40);

	/** The default socket connection mode */
	public static final SocketConnectionType DEFAULT = IRM_TRAN;

	private final byte value;

	/**
	 * Private constructor
	 *
	 * @param value The byte value for this socket connection type.
	 */
	private SocketConnectionType(final byte value) {
		this.value = value;
	}
	/**
	 * @return The byte value for this socket connection type.
	 */
	public byte toValue() {
		return value;
	}

	/**
	 * @param value The byte value to lookup.
	 * @return The socket connection type with the given <code>value</code>, or <code>null</code> if
	 * none could be found.
	 */
	public static SocketConnectionType fromValue(final byte value) {
		// Lookup compares the exact byte, so a value with extra bits set returns null rather than
		// the nearest mode.
		for (final SocketConnectionType irmConnMode : SocketConnectionType.values()) {
			if (irmConnMode.value == value) { return irmConnMode; }
		}

		return null;
	}
	/**
	 * @return An array of String that represents the diplay/string value of each socket connection type
	 */
	public static String[] getDisplayStrings() {
		final SocketConnectionType[] values = values();
		final String[] displayNames = new String[values.length];
		for (int i = 0; i < values.length; ++i) {
			// Display strings are the constant names, not the byte values.
			displayNames[i] = values[i].toString();
		}
		return displayNames;
	}
}
