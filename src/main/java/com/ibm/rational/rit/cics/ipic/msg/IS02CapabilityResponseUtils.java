/*
 * Builds an IS02 capability response by copying a fixed byte template and overwriting four 8-byte
 * ID fields with the IDs from a parsed IS01 request. getbytes encodes each ID with CP037, then
 * truncates or pads it to exactly 8 bytes.
 */
package com.ibm.rational.rit.cics.ipic.msg;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class IS02CapabilityResponseUtils {

    // Capability response template; the four ID fields are overwritten per request
    private static final byte[] replyBodyTemplate = { 
            0x00, 0x00, 0x00, (byte) 0x4A, 
            
            0x00, (byte) 0x02, (byte) 0x02, (byte) 0x01, 0x01, 
            
            (byte) 0x63, 0x00, 0x00, 0x00,(byte) 0x0A,
            (byte) 0xFB, (byte) 0xFF, (byte) 0xFD, 0x00, 0x00, 0x00, 0x00, 0x00,

            0x40, 0x40, 0x40, 0x40, 0x40, 0x40, 0x40, 0x40, 
            
            (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xF1, (byte) 0xF9,
            
            (byte) 0xC7, (byte) 0xC2, (byte) 0xC9, (byte) 0xC2, (byte) 0xD4, (byte) 0xC9, (byte) 0xE8, (byte) 0xC1,
            (byte) 0xC9, (byte) 0xE8, (byte) 0xC3, (byte) 0xD2, (byte) 0xE9, (byte) 0xC3, (byte) 0xC8, (byte) 0xD9,
            
            (byte) 0x02, 0x00, 0x00, 0x34, 
            
            0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 
            0x01, 0x00, 0x08, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00 };

    /**
     * The four ID fields sit back to back at offsets 22, 30, 38 and 46, each 8 bytes wide, ending
     * at byte 53 of the template.
     */
    private static final int ClientNetworkIdOffset = 22;
    private static final int ClientAppIdOffset = ClientNetworkIdOffset + 8;
  private static final int ServerNetworkIdOffset = ClientAppIdOffset + 8;
    private static final int ServerAppIdOffset = ServerNetworkIdOffset + 8;

    public static byte[] generateResponse(IS01CapabilityRequestParser request, String applID) {

        byte[] response = new byte[replyBodyTemplate.length];
        // Copying first keeps the shared static template unchanged from one response to the next.
        System.arraycopy(replyBodyTemplate, 0, response, 0, replyBodyTemplate.length);

        // Echo the recieved network IDs
        System.arraycopy(getbytes(request.clientNetworkID, 8), 0, response, ClientNetworkIdOffset, 8);
        System.arraycopy(getbytes(request.clientApplID, 8), 0, response, ClientAppIdOffset, 8);
        System.arraycopy(getbytes(request.serverNetwordID, 8), 0, response, ServerNetworkIdOffset, 8);
        System.arraycopy(getbytes(request.serverApplID, 8), 0, response, ServerAppIdOffset, 8);

        return response;
    }

    // Helper function to transform a string into a byte array
    protected static byte[] getbytes(String input, int length) {
        try {
            // Example: "AB" gives its two encoded bytes followed by six padding bytes, while a
            // ten-character string keeps only its first eight bytes. The copy length uses the
            // character count, which equals the encoded byte count in this single-byte charset. A
            // null input throws NullPointerException.
            byte[] temp = new byte[length];
            Arrays.fill(temp, (byte) 0x40); // Pad using spaces
            System.arraycopy(input.getBytes("CP037"), 0, temp, 0, length < input.length() ? length : input.length());
            return temp;
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

}
