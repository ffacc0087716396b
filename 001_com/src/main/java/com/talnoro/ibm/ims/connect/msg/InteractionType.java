package com.talnoro.ibm.ims.connect.msg;

/**
 * 
 * This class encapsulates the IMS interaction types used for an IMS messaging request.
 *
 */
public enum InteractionType {
    
    ACK( "ACK" ),
    CANCELTIMER( "CANCELTIMER" ),
    ENDCONVERSATION( "ENDCONVERSATION" ),
    NAK(  "NAK" ),
    RECEIVE( "RECEIVE" ),
    RESUMETPIPE( "RESUMETPIPE" ),
    SENDONLY( "SENDONLY" ),
    SENDONLY_CALLOUT_RESPONSE( "SENDONLYCALLOUTRESPONSE" ),
    SENDONLYACK( "SENDONLYACK" ),
    SENDONLYXCFORDEREDDELIVERY(  "SENDONLYXCFORDDLV" ),
    SENDRECV( "SENDRECV" );
    
    public static final InteractionType DEFAULT = SENDRECV;
    
    private final String value;

    private InteractionType( String value ) {
        this.value = value;
    }

    public String toValue() {
        return value;
    }

    public static InteractionType fromValue(String interactionType) {

        // This returns null when no constant's value matches, including when the argument is null.
        for( InteractionType it : InteractionType.class.getEnumConstants() ) {
            if ( it.value.equals(interactionType) ) {
                return it;
            }
        }
        return null;
    }
    
    /**
     * Set the correct interaction type based on the IRM f3 type and IRM f4 value.
     *        
     * @param f3 the IRM f3 type
     * @param f4 the IRM f4 value 
     * @return the IMS Message Interaction type, or null if the f4 value is not recognised
     */
    public static InteractionType fromF3AndF4Values( byte f3, char f4 ) {
        
        InteractionType returnValue;
        
        switch ( f4 ) {
        case 'A':
            returnValue = ACK;    break;
        case 'C':
            returnValue = CANCELTIMER;    break;
        case 'D':
            returnValue = ENDCONVERSATION;    break;
        case 'K':
            returnValue = SENDONLYACK;    break;
        case 'M':
            returnValue = SENDONLY_CALLOUT_RESPONSE;   break;
        case 'N':
            returnValue = NAK;   break;
        case 'R':
            returnValue = RESUMETPIPE;   break;
        case 'S':
            
            // Only 'S' also depends on f3. The value 0x10 selects ordered delivery; any other f3
            // means plain send-only.
            switch ( f3 ) {
                case 0x10:
                    returnValue = SENDONLYXCFORDEREDDELIVERY;     break;
                default:
                    returnValue = SENDONLY;     break;
                }        
            break; 
        // A blank f4 means send-receive. Any character not listed here gives null.
        case ' ':
            returnValue = SENDRECV;    break;
            
        default:
            returnValue = null;    break;
        }
        
        return returnValue;
    }


    public static String[] getDisplayStrings() {
        
        String[] displayStrings = new String[ InteractionType.class.getEnumConstants().length ];
        int x = 0;
        
        for( InteractionType it : InteractionType.class.getEnumConstants() ) {
            // toString gives the constant names such as SENDONLY_CALLOUT_RESPONSE, not the value
            // strings. They come out in declaration order.
            displayStrings[ x++ ] = it.toString();
        }
        
        return displayStrings;
    }

}
