package com.talnoro.ibm.ims.connect.msg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a class for handling the reception of messages from IMS Connect
 * i.e. responses to the Input Message from the IMS Application.
 *
 */
public class IMSOutputMessage extends IMSMessage {


    // Values used when a code is unknown
    public static final int UNKNOWN_REASONCODE = -1;
    public static final int UNKNOWN_RETURNCODE = -1;
    public static final int UNKNOWN_RACFRETURNCODE = -1;
    
    // Responses
    private int returnCode = UNKNOWN_RETURNCODE;          //ACK or status code
    private int reasonCode = UNKNOWN_REASONCODE;
    private int racfReturnCode = 0;
    private int otmaReasonCode = 0;
    private byte[] id;

    // Return Codes
    private static final String ID_CSMOKY = "*CSMOKY*";     //means it worked
    private static final String ID_REQSTS = "*REQSTS*";     //means it didn't
    private static final String ID_REQMOD = "*REQMOD*";     //an MFS map out of sync condition on an output message
    private static final String ID_CORTKN = "*CORTKN*";     //chain of input request is corrupt error

    // Length since the var part of the message starts in 2nd to 3rd byte
    private static final int OFFSET = 2;

    // Constants for creating the debug String.
    private static final String EQUALS = " = ";
    private static final String DELIM = '\n'+"";

    /**
     * Constructor for an IMS Message
     * @param buffer
     * @throws IOException
     */
    public IMSOutputMessage(ByteBuffer buffer) throws IOException {

        // Parse the message into a vector so that we can handle segmentation
        super(buffer);
        // Set / Segment the message
        segmentMessage(buffer);

        // Load up the constituent header fields and determine the encoding
        setheader();
        
        // Have a look at the response and see if it's succeeded
        setResponseDetails();
    }

    
    /**
     * @return the returnCode
     */
    public int getReturnCode() {
        return returnCode;
    }
    
    /**
     * @return the reasonCode
     */
    public int getReasonCode() {
        return reasonCode;
    }
    
    /**
     * @return the racfReturnCode
     */
    public int getRacfReturnCode() {
        return racfReturnCode;
    }
    
    /**
     * @return the otmaReasonCode
     */
    public int getOtmaReasonCode() {
    	return otmaReasonCode;
    }
    
    
    /**
     * This method extracts the response and reason codes based on the return code.
     */
    private void setResponseDetails() {
    	
    	// Get the last segment
        byte[] trailer = this.getSegment(this.getSegmentCount()-1);

        // Should be at least long enough to hold the contents
        if (trailer.length < 10){
        	// Leave set to defaults
        	return;
        }
        
        id = new byte[8];
        // Stored segments have already lost their LL, so OFFSET 2 skips the ZZ. The id occupies
        // bytes 2..9, which is why the trailer needs at least 10 bytes.
        System.arraycopy(trailer, OFFSET, id, 0, 8);
        String responseId = getByteArrayAsString(id).trim();

        // If the result is the OK id, then we are OK
        if (ID_CSMOKY.compareTo(responseId) == 0){
        	returnCode = 0;
        	reasonCode = 0;
        }
        else{
        	// Should at least be long enough to have a return and reason code
        	if (trailer.length >= 18){
        		if (ID_REQSTS.compareTo(responseId)==0){
        			
        			// The return code and reason code are 4-byte big-endian integers at bytes 10
        			// and 14. Together they need the 18 bytes checked above.
        			returnCode = byteArrayToInt(trailer, 10);
        			reasonCode = byteArrayToInt(trailer, 14);

        			// We might also have a RACF return / reason code
        			int extendedCode = trailer[1];
        			if ((returnCode == 8) && (reasonCode == 40)){
        				racfReturnCode = extendedCode;
        			}
        			else{
        				otmaReasonCode = extendedCode;
        			}
        		}
        	}
        }
    }

    
    /**
     * Sets the fields that form the header of the message (and part of the body)
     */
    private void setheader(){

        byte[] header = null;

        boolean found = false;
        int segmentCount = this.getSegmentCount();
        int x = 0;

        // Find the first segment with an asterisk at both ends of the id
        while ((found==false) && (x<segmentCount)){

            byte[] segment = this.getSegment(x);
            if (segment.length > 9){
                // A segment counts as the header when bytes 2 and 9 are both asterisks, in either
                // ASCII or EBCDIC, so it must be at least 10 bytes long.
                if (isAsterisk(segment[2]) && isAsterisk(segment[9])){
                    // Found the headers
                    header = segment;
                    break;
                }
            }

            x++;
        }
        
        if (header != null) {
        	id = new byte[8];
        	System.arraycopy(header, OFFSET, id, 0, 8);
        }
        
        // If no header was found, id is still null here, and the encoding test reads no bytes.
        setEncoding();

    }

    /**
     * This is used to extract user data payload contained in the message as a 2D byte array,
     * one element per segment except the last.
     * @return the user data, or null if the response is not *CSMOKY*
     */
    public byte[][] getUserData(){

    	byte[][] userData = null;
    	
    	// Unlike getIdAsString, this compares the untrimmed id, so padding inside the 8 bytes
    	// prevents a match.
    	String responseId = getByteArrayAsString(id);
    	
    	// If *CSMOKY*this means its a straight response, if not an error
    	if (ID_CSMOKY.compareTo(responseId) == 0){

            int segmentCount = segments.size();
            // Every segment except the last trailer is treated as user data, each after its 2-byte
            // ZZ. A segment of 12 bytes gives 10 bytes of data.
            userData = new byte[segmentCount-1][];

            for(int x=0; x<segmentCount-1; x++){
                int segmentLength = segments.get(x).length;
                int segmentUserDataLength = segmentLength - OFFSET;
                userData[x] = new byte[segmentUserDataLength];
                System.arraycopy(segments.get(x), OFFSET, userData[x], 0, segmentUserDataLength);
            }
    	}
    	return userData;
    }

    /**
     * This is used to extract user data, flattening the user data into a single array of bytes.
     * @return the user data, or null if the response is not *CSMOKY*
     */
    public byte[] getFlattenedUserData(){

    	byte[] userData = null;
    	String responseId = getByteArrayAsString(id);
    	
    	// If *CSMOKY*this means its a straight response, if not an error
    	if (ID_CSMOKY.compareTo(responseId) == 0){

            int segmentCount = segments.size();
            int dataSize = 0;

            // The same segments as getUserData are sized first, so the flat array is allocated
            // exactly once.
            for(int x=0; x<segmentCount-1; x++){
                int segmentLength = segments.get(x).length;
                int segmentUserDataLength = segmentLength - OFFSET;
                dataSize = dataSize + segmentUserDataLength;
            }

            userData = new byte[dataSize];

            int offset = 0;
            for(int x=0; x<segmentCount-1; x++){
                int segmentLength = segments.get(x).length;
                int segmentUserDataLength = segmentLength - OFFSET;
                System.arraycopy(segments.get(x), OFFSET, userData, offset, segmentUserDataLength);
                offset = offset + segmentUserDataLength;
            }

    	}
    	return userData;
    }


    /**
     * Simple utility that returns true for an asterisk
     * in either EBCDIC (0x5C) or ASCII (0x2A).
     */
    private boolean isAsterisk(byte b){
        // 92 is 0x5C, the EBCDIC asterisk, and 42 is 0x2A, the ASCII asterisk.
        return ((b == 92) || (b == 42));
    }

    /**
     * This sets the encoding type
     */
    private void setEncoding() {
        // Minimal test for ASCII / EBCDIC on the id
        CharsetDecoder decoder = Charset.forName(CHARSET_USASCII).newDecoder();
        try  {
            decoder.decode(ByteBuffer.wrap(this.id != null ? this.id : new byte[0]));
            this.encoding = ENCODING_CP1252;
        } catch(CharacterCodingException cce){
            this.encoding = ENCODING_CP037;
        }
    }

    /**
     * Will return a Map of Message properties.
     * 
     * It WILL return a limited set of properties: the encoding and the id.
     * 
     * @see IMSMessage#toProperties()
     */   
    @Override
    public Map<String, String> toProperties() {
    	Map<String,String> properties = new HashMap<String,String>();
    	
    	properties.put(PROPERTYNAME_ENCODING, this.getEncoding());
    	properties.put(PROPERTYNAME_ID, this.getIdAsString());
    	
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

        try{
            for(int i=0; i < this.getSegmentCount(); i++){
                byte[] seg = this.getSegment(i);
                s = s + '\t' + "segment " + i + " = " + new String(seg, encoding) + DELIM;
            }
        }catch(UnsupportedEncodingException use){
            // Shouldn't happen, if it does we return what was built so far
        }
        return s;
    }


    /**
     * This extracts the id of the message, e.g. *CSMOKY* or *REQSTS*.
     * @return the 'id'
     */
    public byte[] getId(){
        return this.id;
    }
    
    /**
     * Utility method to get the appropriate string value
     * @return Message ID
     */
    public String getIdAsString() {
        return getByteArrayAsString(id);
    }

    /**
     * Utility type method to get an integer from a byte array
     * @param b the byte array
     * @param offset to start from
     * @return integer value
     */
    public static int byteArrayToInt(byte[] b, int offset) {
    	
        int value = 0;
        
        for (int i = 0; i < 4; i++) {
            // The bytes are read big-endian and each is masked to unsigned. For example, {0,0,1,2}
            // gives 258. The four bytes from offset onward must exist.
            int shift = (4 - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        
        return value;
    }

}
