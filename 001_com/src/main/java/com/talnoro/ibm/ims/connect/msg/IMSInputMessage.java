package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class models an Input Message from an IMS Application.
 *
 */
public class IMSInputMessage extends IMSMessage {

    public static final String IMSConnectTransportException_OTMAMessagesNotSupported = "IMSConnectTransportException_OTMAMessagesNotSupported";

    // Keys for the request message details
    public final static String PROPERTYNAME_CLIENTID = "clientid";
    public final static String PROPERTYNAME_DATASTORE_NAME = "DatastoreName";
    public final static String PROPERTYNAME_TRAN_CODE = "TranCode";
    
    // Since the time units that the IMS timer uses are unusual, we use these to append 
    // onto the field that is exposed to the user to indicate what time units we are
    // returning it in. 
    public final static String TIMER_SUFFIX_SECONDS = " seconds";
    public final static String TIMER_SUFFIX_MINUTES = " minutes";

    //Individual application fields
    private short       rsv;
    private byte[]      id;
    private int         reserved;
    private byte        f5;
    private byte        timer;
    private byte        soct;
    private byte        es;
    private byte[]      clientId;
    private byte        f1;
    private byte        f2;
    private byte        f3;
    private byte        f4;
    private byte[]      tranCode;
    private byte[]      destId;
    private byte[]      lTerm;
    private byte[]      racfUserid;
    private byte[]      racfGroupname;
    private byte[]      racfPW;
    private byte[]      racfApplname;
    private byte[]      rerouteName;
    
    // Length since the var part of the message starts in the 13th byte
    private static final int OFFSET = 12;

    // Constants for creating the debug String.
    private static final String EQUALS = " = ";
    private static final String DELIM = '\n'+"";
    
    /**
     * Constructor for an IMS Message
     * @param buffer - buffer containing the message
     * @throws IOException 
     */
    public IMSInputMessage (ByteBuffer buffer) throws IOException {
        // Parse the message into a vector so that we can handle segmentation
        super(buffer);

        // Work out the type from the flag byte
        byte flags = buffer.get(20);

        // Bit 0x80 of the byte at absolute offset 20 selects the type. The LLLL has already been
        // read, but an absolute get ignores the buffer position.
        if ( (flags & 0x80) == 0x80 )
            type = 1;
        else
            type = 2;
        
        // Only type 2 messages are supported, deal with the rest by throwing
        if (type == 1){
            // Type 1 messages are rejected before segmentation, so a rejected message never has
            // its segments or header fields filled.
            String message = GHBaseMessages.getInstance().getValue(IMSConnectTransportException_OTMAMessagesNotSupported);
            throw new IOException (message);
        }

        // Set / Segment the message
        segmentMessage(buffer);

        // Load up the constituent header fields
        setheader();

        // Determine the encoding of the message
        setEncoding();

    }

    
    /**
     * Sets the fields that form the header of the message (and part of the body)
     */
    private void setheader(){
        // Marshall from the byte array to the member vars per the spec
        ByteBuffer b = ByteBuffer.wrap(segments.firstElement());

        // The field order and widths below must match the first segment byte for byte. rsv(2) +
        // id(8) + reserved(4) + four flag bytes + clientId(8) + f1..f4 + seven 8-byte names gives
        // 80 bytes. A shorter first segment throws BufferUnderflowException.
        this.rsv = b.getShort();

        id = new byte[8];
        b.get(id, 0, id.length);

        this.reserved = b.getInt();

        this.f5 = b.get();
        
        this.timer = b.get();

        this.soct = b.get();

        this.es = b.get();

        clientId = new byte[8];
        b.get(clientId, 0, clientId.length);

        this.f1 = b.get();

        this.f2 = b.get();

        this.f3 = b.get();

        this.f4 = b.get();

        tranCode = new byte[8];
        b.get(tranCode, 0, tranCode.length);

        destId = new byte[8];
        b.get(destId, 0, destId.length);

        lTerm = new byte[8];
        b.get(lTerm, 0, lTerm.length);

        racfUserid = new byte[8];
        b.get(racfUserid, 0, racfUserid.length);

        racfGroupname = new byte[8];
        b.get(racfGroupname, 0, racfGroupname.length);

        racfPW = new byte[8];
        b.get(racfPW, 0, racfPW.length);

        racfApplname = new byte[8];
        b.get(racfApplname, 0, racfApplname.length);

        rerouteName = new byte[8];
        b.get(rerouteName, 0, rerouteName.length);
    }

    
    /**
     * Sets the encoding type of a message
     */
    private void setEncoding(){
        // Bit 0x20 of f1 means es gives the encoding. Bit 0x01 is tested before 0x02, so an es
        // with both bits set gives UTF-8. An es with neither bit also falls back to UTF-8.
        if ((getF1() & 0x20) == 0x20) {
            byte es = getES();
            if ((es & 0x01) == 1) {
                this.encoding = ENCODING_UTF8;
            } else if ((es & 0x02) == 2) {
                this.encoding = ENCODING_UCS2;
            } else {
                encoding = ENCODING_UTF8;
            }
        } else {

            // With no es, the header id is used as a probe. If it decodes as US-ASCII the message
            // is taken as cp1252; any byte at or above 0x80 makes it cp037.
            CharsetDecoder decoder = Charset.forName(CHARSET_USASCII).newDecoder();
            try  {
                decoder.decode(ByteBuffer.wrap(this.id));
                encoding = ENCODING_CP1252;
            } catch(CharacterCodingException cce){
                encoding = ENCODING_CP037;
            }
        }
    }


    /**
     * Sets the encoding from elsewhere
     * @param s - the encoding
     */
    public void setEncoding(String s){
        // This overrides the detected encoding. Every later *AsString call and toDebugString
        // decodes with this value.
        this.encoding = s;
    }
    
    /**
     * Extracts the user data from the segments
     */
    public byte[][] getUserData(){

        int segmentCount = segments.size();
        // The first segment is the header and the last segment is left out, so segmentCount - 2 arrays are
        // returned. With fewer than two segments, the array size is negative and this throws.
        byte[][] userData = new byte[segmentCount-2][];

        for(int x=0; x<segmentCount-2; x++){
            int segmentLength = segments.get(x+1).length;
            // Each data segment starts with 12 bytes that are not user data. A segment of 30 bytes
            // therefore gives 18 bytes of data. A segment shorter than 12 bytes gives a negative
            // size and throws.
            int segmentUserDataLength = segmentLength - OFFSET;
            userData[x] = new byte[segmentUserDataLength];
            System.arraycopy(segments.get(x+1), OFFSET, userData[x], 0, segmentUserDataLength);
        }

        return userData;
    }

    /**
     * Flattens the user data into a single byte array
     */
    public byte[] getFlattenedUserData(){

        byte[] userData= null;

        int segmentCount = segments.size();
        int dataSize = 0;

        // This covers the same segments as getUserData, skipping the first and last. The first
        // pass totals the sizes so the result array is allocated once.
        for(int x=1; x<segmentCount-1; x++){
            int segmentLength = segments.get(x).length;
            int segmentUserDataLength = segmentLength - OFFSET;
            dataSize = dataSize + segmentUserDataLength;
        }

        userData = new byte[dataSize];

        int offset = 0;
        for(int x=1; x<segmentCount-1; x++){
            int segmentLength = segments.get(x).length;
            int segmentUserDataLength = segmentLength - OFFSET;
            System.arraycopy(segments.get(x), OFFSET, userData, offset, segmentUserDataLength);
            offset = offset + segmentUserDataLength;
        }


        return userData;
    }

    /**
     * @return the llll i.e. the message length
     */
    @Override
    public int getLlll(){
        return llll;
    }

    /**
     * @return the rsv
     */
    public short getRsv() {
        return rsv;
    }

    /**
     * @return the id
     */
    public byte[] getId() {
        return id;
    }
    
    /**
     * Utility method to get the appropriate string value
     * @return Header ID
     */
    public String getIdAsString() {
        return this.getByteArrayAsString(id).trim();
    }

    /**
     * @return the reserved
     */
    public int getReserved() {
        return reserved;
    }

    /**
     * @return the f5
     */
    public byte getF5() {
        return f5;
    }

    /**
     * @return the timer
     */
    public byte getTimer() {
        return timer;
    }
    
    /**
     * Utility method to get the value in a human readable format
     * @return Timer as String
     */
    public String getTimerAsString() {

        float f = 0;
        long lTimerValue = 0;
        
        StringBuilder result = new StringBuilder();
        
        // Masking with 0xFF makes the timer byte unsigned (0..255), so values above 127 reach the
        // upper ranges.
        lTimerValue = (timer & 0xFF);

        // The value maps onto a piecewise scale. 0..25 is in hundredths of a second, so 20 gives
        // 0.2 seconds. 26..39 is in twentieths of a second on from 0.25, so 30 gives
        // 0.25+(30-25)*0.05 = 0.5 seconds.
        if (lTimerValue <=25) {
            f = (float) (lTimerValue * .01);
            result.append(Float.toString(f)).append(TIMER_SUFFIX_SECONDS);
            
        } 
        else if ((lTimerValue > 25) && (lTimerValue <= 39)) {
            lTimerValue -= 25;
            f = (float) (.25 + lTimerValue * .05);
            result.append(Float.toString(f)).append(TIMER_SUFFIX_SECONDS);
            
        } 
        else if ((lTimerValue > 39) && (lTimerValue <= 98)) {
            // 40..98 is in whole seconds counted from 39, so 45 gives 6.0 seconds. 99..147 is in
            // minutes counted from 98, so 100 gives 2.0 minutes.
            lTimerValue -= 39;
            f = (float) lTimerValue;
            result.append(Float.toString(f)).append(TIMER_SUFFIX_SECONDS);

        } 
        else if ((lTimerValue > 98) && (lTimerValue <= 147)) {
            lTimerValue -= 98;
            f = (float) lTimerValue;
            result.append(Float.toString(f)).append(TIMER_SUFFIX_MINUTES);
        }
        else {
            // Values above 147 are not mapped. They fall through with f still 0 and report "0.0
            // seconds".
            result.append(Float.toString(f)).append(TIMER_SUFFIX_SECONDS);
        }
        return result.toString();
    }

    /**
     * @return the soct
     */
    public byte getSoct() {
        return soct;
    }
    
    /**
     * @return the SocketConnectionType value that corresponds to the value of the soct byte in the message
     */
    public SocketConnectionType getSocketConnectionType() {
        return SocketConnectionType.fromValue( soct );
    }

    /**
     * @return the es
     */
    public byte getES() {
        return es;
    }

    /**
     * @return the clientId
     */
    public byte[] getClientId() {
        return clientId;
    }
    
    /**
     * Utility method to get the appropriate string value
     * @return the ClientID 
     */
    public String getClientIdAsString() {
        return this.getByteArrayAsString(clientId).trim();
    }
    
    public static String getPropertynameClientid(){
        return PROPERTYNAME_CLIENTID;
    }

    /**
     * @return the f1
     */
    public byte getF1() {
        return f1;
    }

    /**
     * @return the f2
     */
    public byte getF2() {
        return f2;
    }

    /**
     * @return the commitMode response from the section of the header
     */
    public CommitMode getCommitMode() {
        return CommitMode.fromValue( f2 );        
    }
    
    /**
     * @return the f3
     */
    public byte getF3() {
        return f3;
    }

    /**
     * @return the syncLevel response from the section of the header
     */
    public SyncLevel getSyncLevel() {
        return SyncLevel.fromValue( f3 );
    }

    /**
     * @return the f4
     */
    public byte getF4() {
        return f4;
    }

    /**
     * @return the tranCode
     */
    public byte[] getTranCode() {
        return tranCode;
    }
    
    /**
     * Utility method to get the appropriate string value
     * @return IMS Transaction Code
     */
    public String getTranCodeAsString() {
        return this.getByteArrayAsString(tranCode).trim();
    }

    /**
     * @return the destId
     */
    public byte[] getDestId() {
        return destId;
    }
    
    /**
     * Utility method to get the appropriate string value 
     * @return IMS Datastore Name
     */
    public String getDestIdAsString() {
        return this.getByteArrayAsString(destId).trim();
    }


    /**
     * @return the lTerm
     */
    public byte[] getlTerm() {
        return lTerm;
    }

    /**
     * Utility method to get the appropriate string value
     * @return lTerm
     */
    public String getlTermAsString() {
        return this.getByteArrayAsString(lTerm).trim();
    }


    /**
     * @return the racfUserid
     */
    public byte[] getRacfUserid() {
        return racfUserid;
    }
    
    /**
     * Utility method to get the appropriate string value
     * @return the RACF user id
     */
    public String getRacfUseridAsString() {
        return this.getByteArrayAsString(racfUserid).trim();
    }

    /**
     * @return the racfGroupname
     */
    public byte[] getRacfGroupname() {
        return racfGroupname;
    }

    /**
     * Utility method to get the appropriate string value
     * @return the RACF group name
     */
    public String getRacfGroupnameAsString() {
        return this.getByteArrayAsString(racfGroupname).trim();
    }

    /**
     * @return the racfPW
     */
    public byte[] getRacfPW() {
        return racfPW;
    }
    
    /**
     * Utility method to get the appropriate string value
     * @return the RACF password
     */
    public String getRacfPWAsString() {
        return this.getByteArrayAsString(racfPW).trim();
    }

    /**
     * @return the racfApplname
     */
    public byte[] getRacfApplname() {
        return racfApplname;
    }

    /**
     * Utility method to get the appropriate string value
     * @return the RACF appl name
     */
    public String getRacfApplnameAsString() {
        return this.getByteArrayAsString(racfApplname).trim();
    }

    /**
     * @return the rerouteName
     */
    public byte[] getRerouteName() {
        return rerouteName;
    }

    /**
     * Utility method to get the appropriate string value
     * @return the rerouteName field of the IRM
     */
    public String getRerouteNameAsString() {
        return this.getByteArrayAsString(rerouteName).trim();
    }

    /**
     * @return the EQUALS
     */
    public static String getEquals() {
        return EQUALS;
    }

    /**
     * @return the DELIM
     */
    public static String getDelim() {
        return DELIM;
    }


    /**
     * Will return a Map of Message properties.
     * 
     * It WILL return a limited properties 
     *   If the calling user requires the complete set of properties, they should make use of methods like:
     *     getClientIdAsString()
     *     getDestIdAsString()
     *     getTranCodeAsString()
     * 
     * @see IMSMessage#toProperties()
     */   
    @Override
    public Map<String, String> toProperties() {
        Map<String,String> properties = new HashMap<String,String>();
        
        properties.put(PROPERTYNAME_ENCODING, this.getEncoding());
        // The string values depend on the encoding already being set. A null from
        // getByteArrayAsString makes the following trim throw.
        properties.put(PROPERTYNAME_ID, this.getIdAsString());
        properties.put(PROPERTYNAME_CLIENTID, this.getClientIdAsString());
        properties.put(PROPERTYNAME_DATASTORE_NAME, this.getDestIdAsString());
        properties.put(PROPERTYNAME_TRAN_CODE, this.getTranCodeAsString());
        
        return properties;
    }


    /**
     * This will get the key properties in a simple toString() format for debugging
     * @return String representation of the message
     */
    @Override
    public String toDebugString() {

        String s = "";
        s = s + "encoding" + EQUALS + this.getEncoding() + DELIM;
        s = s + PROPERTYNAME_ID + EQUALS + this.getIdAsString() + DELIM;
        s = s + PROPERTYNAME_CLIENTID + EQUALS + this.getClientIdAsString() + DELIM;

        try{
            for(int i=0; i < this.getSegmentCount(); i++){
                byte[] seg = this.getSegment(i);
                // Each segment is decoded with the message encoding. An unsupported encoding stops
                // the loop, and the segments already built are still returned.
                s = s + '\t' + "segment " + i + " = " + new String(seg, encoding) + DELIM;
            }
        }catch(UnsupportedEncodingException use){
            // Shouldn't happen, if it does we return what was built so far
        }
        return s;
    }
    
    /**
     *
     * @return the Input Message's IMS Interaction Type
     */
    public InteractionType getInteractionType(){
        
        // f4 is decoded with the message encoding before it is compared against character codes,
        // so an EBCDIC byte maps to the expected letter.
        String f4Value = this.getByteArrayAsString( new byte[] { this.f4 } );
        
        // fromF3AndF4Values returns null for an unrecognised f4 character.
        return InteractionType.fromF3AndF4Values( this.f3, f4Value.charAt(0) );
    }

}
