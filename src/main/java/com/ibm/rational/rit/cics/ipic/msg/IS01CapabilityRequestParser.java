/*
 * Parses an IS01 capability request into public fields, reading in order from the buffer's current
 * position and leaving the position just after the last field. ISParser.getString decodes each
 * 8-byte ID as CP037 and trims its padding. The fixed layout takes 68 bytes: 4 of header, 32 of
 * IDs, 4 of sessions, 1 of flags, 15 of address, 4 of port, 1 of recovery, 1 of protocols and 6 of
 * conversation ID.
 */
package com.ibm.rational.rit.cics.ipic.msg;

import java.nio.ByteBuffer;

// IS01 Parser
public class IS01CapabilityRequestParser extends ISParser {
    // IS01 struct fields
    public String clientNetworkID;
    public String clientApplID;

    public String serverNetwordID;
    public String serverApplID;

    public int requiredSessions;

    public short flags;

    public byte[] callbackIPAddress = new byte[15];
    public int callbackPort;

    public short prefferedRecovery;

    public short supportedProtocols;

    public byte[] conversationID = new byte[6];

    public IS01CapabilityRequestParser(ByteBuffer buffer) {
        // Skip the two leading 16-bit header fields
        buffer.getShort();
        buffer.getShort();

        clientNetworkID = getString(buffer, 8);
        clientApplID = getString(buffer, 8);
        serverNetwordID = getString(buffer, 8);
        serverApplID = getString(buffer, 8);
        requiredSessions = buffer.getInt();
        flags = buffer.get();
        buffer.get(callbackIPAddress, 0, callbackIPAddress.length);
        callbackPort = buffer.getInt();
        prefferedRecovery = buffer.get();
        supportedProtocols = buffer.get();
        buffer.get(conversationID, 0, conversationID.length);

    }
}
