package com.ibm.rational.rit.cics.ipic.msg;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ISParser {

    private static final String IPIC_FIELD_ENCODING = "CP037"; // Default IPIC field encoding

    /**
     * Consumes exactly length bytes, advancing the buffer; too few remaining throws
     * BufferUnderflowException.
     */
    public static String getString(ByteBuffer buffer, int length) {
        byte[] temp = new byte[length];
        buffer.get(temp);

        try { // trim the padding from the extracted string
            // Trim strips decoded blanks and control characters from both ends.
            return new String(temp, IPIC_FIELD_ENCODING).trim();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
