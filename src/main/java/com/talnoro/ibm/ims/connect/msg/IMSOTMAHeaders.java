/*
 * Decodes the OTMA prefix of a message from a list of byte segments into one object per header.
 * The outer constructor wraps each segment in a fresh ByteBuffer and passes it to one nested
 * header class. Each header reads its fields with relative gets, so every read moves the buffer
 * position and field order matters. The shared base keeps the charset name that the ...AsString
 * getters use to decode fixed-width byte fields. Numeric codes are built big-endian by two static
 * helpers. A segment shorter than a header's layout makes ByteBuffer throw
 * BufferUnderflowException partway through the constructor.
 */
package com.talnoro.ibm.ims.connect.msg;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The OTMA headers decoded from the prefix segments: the message control header and the optional
 * state, security and user data headers. Each header consumes its segment from the current
 * position, in the fixed field order the protocol lays out.
 */
public class IMSOTMAHeaders {
	MessageControlHeader cmHeader;
	StateDataHeader stateHeader;
	SecurityDataHeader secHeader;
	UserDataHeader userHeader;	
	
    /**
     * Base for all four headers. It holds the charset name given at construction and turns raw
     * byte fields into text with it.
     */
    protected static abstract class OTMAHeader {
    	
        String encoding;

        protected OTMAHeader(String encoding) {
            this.encoding = encoding;
        }
        
        /**
         * Decodes the whole array with the stored charset and returns null if the JVM does not
         * support that name. The ...AsString getters call trim() on the result, so the encoding
         * must be a supported charset name for them to return a value.
         */
        public String getByteArrayAsString(byte[] array) {
            String strArray = null;

            try {
                strArray = new String(array, encoding);
            } catch (UnsupportedEncodingException e) {
                // nop
            }

            return strArray;
        }
    
    }
	
	public static class MessageControlHeader extends OTMAHeader {
		private final byte archLevel;
		private final byte messageType;
		private final byte responseIndicator;
		private final byte ccIndicator;
		private final byte commandType;
		private final byte processingFlag;
		private final byte[] tpipeName;
		private final byte chainStateFlag;
		private final byte prefixFlag;
		private final byte[] sendSN;
		private final byte[] senseCode;
		private final byte[] rmsn;
		private final byte[] segmentSN;
		private final short mcReserved;
		
		/**
		 * Consumes exactly 32 bytes from the buffer's current position: six flag bytes, an 8-byte
		 * tpipe name, two more flags, three 4-byte fields, a 2-byte segment number and a 2-byte
		 * short. The segment needs at least that many bytes, and any bytes after them are ignored.
		 */
		MessageControlHeader(ByteBuffer buf, String encoding) {
			super(encoding);
			archLevel = buf.get();
			messageType = buf.get();
			responseIndicator = buf.get();
			ccIndicator = buf.get();
			commandType = buf.get();
			processingFlag = buf.get();
			tpipeName=new byte[8];
			buf.get(tpipeName,0,8);
			chainStateFlag = buf.get();
			prefixFlag = buf.get();
			sendSN=new byte[4];
			buf.get(sendSN,0,4);
			senseCode=new byte[4];
			buf.get(senseCode,0,4);
			rmsn=new byte[4];
			buf.get(rmsn,0,4);
			segmentSN=new byte[2];
			buf.get(segmentSN,0,2);
			// A freshly wrapped ByteBuffer is big-endian, so the bytes 00 05 read as 5.
			mcReserved = buf.getShort();
		}

		public byte getArchLevel() {
			return archLevel;
		}

		public byte getMessageType() {
			return messageType;
		}

		public byte getResponseIndicator() {
			return responseIndicator;
		}

		public byte getCcIndicator() {
			return ccIndicator;
		}

		public byte getCommandType() {
			return commandType;
		}

		public byte getProcessingFlag() {
			return processingFlag;
		}

		/**
		 * Returns the internal array itself rather than a copy, so a caller that writes into it
		 * changes this header. The other byte[] getters behave the same way.
		 */
		public byte[] getTpipeName() {
			return tpipeName;
		}
		
        /**
         * trim() drops leading and trailing characters at or below U+0020 after decoding. Blank
         * padding in the fixed-width field therefore disappears, and an all-blank field gives "".
         */
        public String getTpipeNameAsString() {
            return getByteArrayAsString(tpipeName).trim();
        }

		public byte getChainStateFlag() {
			return chainStateFlag;
		}

		public byte getPrefixFlag() {
			return prefixFlag;
		}

		public byte[] getSendSN() {
			return sendSN;
		}
		
        public String getSendSNAsString() {
            return getByteArrayAsString(sendSN).trim();
        }

		/**
		 * The 4-byte sense field is split into two big-endian halves. For the bytes 00 23 00 0A,
		 * this returns 35 and getOTMAReasonCode returns 10.
		 */
		public short getSenseCode() {
			return byteArrayToShort(senseCode, 0);
		}

		public short getOTMAReasonCode() {
            return byteArrayToShort(senseCode, 2);
        }
		
		public byte[] getRmsn() {
			return rmsn;
		}
		
        public String getRmsnAsString() {
            return getByteArrayAsString(rmsn).trim();
        }
		
		public byte[] getSegmentSN() {
			return segmentSN;
		}
		
        public String getSegmentSNAsString() {
            return getByteArrayAsString(segmentSN).trim();
        }
		
		public short getMcReserved() {
			return mcReserved;
		}

		/**
		 * Builds a big-endian short from b[offset] and b[offset+1]; offset+2 must not exceed
		 * b.length. The compound += narrows each partial sum to short, so a high first byte gives
		 * a negative result. Trace for 80 01: i=0 adds 32768, which narrows to -32768; i=1 adds 1,
		 * giving -32767.
		 */
		public static short byteArrayToShort(byte[] b, int offset) {
			short value = 0;
			for (int i = 0; i < 2; i++) {
				int shift = (2 - 1 - i) * 8;
				value += (b[i + offset] & 0xFF) << shift;
			}
			return value;
		}

	}
	public static class StateDataHeader extends OTMAHeader {
		private final byte imsStateFlag;
		private final byte syncFlag;
		private final byte syncLevel;
		private final byte purgeFlag;
		private final byte[] mapName;
		private final byte[] convId;
		private final byte[] correlator;
		private final byte[] contextId;
		private final byte[] lTermName;
		private final short headerUserDataLength;
		private final byte[] headerUserData;
		
		/**
		 * Reads a fixed 70-byte block first: four flag bytes, 8+16+16+16+8 bytes of names and IDs,
		 * and a 2-byte length. It then reads that many bytes of user data.
		 */
		StateDataHeader(ByteBuffer buf, String encoding) {
			super(encoding);
			imsStateFlag = buf.get();
			syncFlag = buf.get();
			syncLevel = buf.get();
			purgeFlag = buf.get();
			mapName=new byte[8];
			buf.get(mapName,0,8);
			convId=new byte[16];
			buf.get(convId,0,16);
			correlator=new byte[16];
			buf.get(correlator,0,16);
			contextId=new byte[16];
			buf.get(contextId,0,16);
			lTermName=new byte[8];
			buf.get(lTermName,0,8);
			headerUserDataLength = buf.getShort();
			// The length is a signed short, so the bytes FF FF read as -1. A negative length would
			// make the array allocation fail, and a length past the remaining bytes would make the
			// bulk get fail. Both cases are rejected up front with the same exception type a short
			// buffer would raise.
			if (headerUserDataLength < 0 || headerUserDataLength > buf.remaining()) {
				throw new BufferUnderflowException();
			}
			headerUserData=new byte[headerUserDataLength];
			// A zero length skips the read, leaving headerUserData as an empty array rather than
			// null.
			if (headerUserDataLength != 0){
				buf.get(headerUserData,0,headerUserDataLength);
			} 
		}

		public byte getImsStateFlag() {
			return imsStateFlag;
		}

		public byte getSyncFlag() {
			return syncFlag;
		}

		public byte getSyncLevel() {
			return syncLevel;
		}

		public byte getPurgeFlag() {
			return purgeFlag;
		}

		public byte[] getMapName() {
			return mapName;
		}
		
        public String getMapNameAsString() {
            return getByteArrayAsString(mapName).trim();
        }

		public byte[] getConvId() {
			return convId;
		}

        public String getConvIdAsString() {
            return getByteArrayAsString(convId).trim();
        }

		public byte[] getCorrelator() {
			return correlator;
		}

        public String getCorrelatorAsString() {
            return getByteArrayAsString(correlator).trim();
        }

		public byte[] getContextId() {
			return contextId;
		}

        public String getContextIdAsString() {
            return getByteArrayAsString(contextId).trim();
        }

		public byte[] getlTermName() {
			return lTermName;
		}

        public String getlTermNameAsString() {
            return getByteArrayAsString(lTermName).trim();
        }

		/**
		 * Because the constructor rejects any other value, this always equals
		 * getHeaderUserData().length.
		 */
		public short getHeaderUserDataLength() {
			return headerUserDataLength;
		}

		public byte[] getHeaderUserData() {
			return headerUserData;
		}

        public String getHeaderUserDataAsString() {
            return getByteArrayAsString(headerUserData).trim();
        }

	}
	public static class SecurityDataHeader extends OTMAHeader {
		private final byte securityFlag;
		private final byte fieldsLength;
		private final byte uidFieldsLength;
		private final byte userIdType;
		private final byte[] userId;
		private final byte gidFieldsLength;
		private final byte groupIdType;
		private final byte[] groupId;
		private final byte utFieldsLength;
		private final byte userTokenType;
		private final byte[] userToken;
		
		/**
		 * The user ID and group ID are always read as 8 bytes each, 23 bytes up to and including
		 * the token length byte. The stored length bytes are kept as read but do not size these
		 * fields.
		 */
		SecurityDataHeader(ByteBuffer buf, String encoding) {
			super(encoding);
			securityFlag = buf.get();
			fieldsLength = buf.get();
			uidFieldsLength = buf.get();
			userIdType=buf.get();
			userId=new byte[8];
			buf.get(userId,0,8);
			gidFieldsLength=buf.get();
			groupIdType=buf.get();
			groupId=new byte[8];
			buf.get(groupId,0,8);
			utFieldsLength=buf.get();
			// utFieldsLength is a signed byte, so only 1 to 127 count as positive. For those
			// values, a type byte and an 80-byte token follow, 104 bytes in all. A value of 0, or
			// a byte such as 0x81 that reads as -127, reads nothing more.
			if(utFieldsLength>0){
				userTokenType=buf.get();
				userToken=new byte[80];
				buf.get(userToken,0,80);
			} else {
				// Both final fields must be assigned on this path too. An empty token makes
				// getUserTokenAsString return "" rather than fail.
				userTokenType=0;
				userToken=new byte[0];
			}			
		}

		public byte getSecurityFlag() {
			return securityFlag;
		}

		public byte getUserIdType() {
			return userIdType;
		}

		public byte[] getUserId() {
			return userId;
		}

        public String getUserIdAsString() {
            return getByteArrayAsString(userId).trim();
        }

		public byte getGroupIdType() {
			return groupIdType;
		}

		public byte[] getGroupId() {
			return groupId;
		}

        public String getGroupIdAsString() {
            return getByteArrayAsString(groupId).trim();
        }

		public byte getUserTokenType() {
			return userTokenType;
		}

		public byte[] getUserToken() {
			return userToken;
		}
        public String getUserTokenAsString() {
            return getByteArrayAsString(userToken).trim();
        }

		public byte getFieldsLength() {
			return fieldsLength;
		}

		public byte getUidFieldsLength() {
			return uidFieldsLength;
		}

		public byte getGidFieldsLength() {
			return gidFieldsLength;
		}

		public byte getUtFieldsLength() {
			return utFieldsLength;
		}
	}

	/**
	 * Consumes 182 fixed bytes, ending with the 2-byte correlation token length. When that length
	 * is positive, it reads a further 40 bytes, 222 in all.
	 */
	public static class UserDataHeader extends OTMAHeader {
		/**
		 * Allocated at declaration, unlike the other arrays, and filled as the constructor's first
		 * read.
		 */
		private final byte[] udReserved1 = new byte[2];
		private final byte[] destId, clientId, portId, logonToken, commReturnCode, commReasonCode, responseToken, racfPassword;
		private final byte udFlag1, udFlag2, udFlag3, timer;
		private final byte[] ustatAddress, appName, rrsReturnCode;
		private final byte udArchLevel, protocolLevel;
		private final byte[] udReserved2;
		private final byte[] rerouteName, adaptorName, driverName, localIMSId, remoteIMSConn, remoteIMSId
		 ,remoteTranCode,remoteUserId,sessionToken,udReserved3,tranExpirationTime;
		private final short correlationTokenLength;
		private final byte[] udReserved4, imsId, tMemberToken, otmaMessageToken, otmaTpipeName, icalUserId, udReserved5;

		UserDataHeader(ByteBuffer buf, String encoding) {
			super(encoding);
			buf.get(udReserved1, 0, 2);
			destId=new byte[8];
			buf.get(destId, 0, 8);
			clientId=new byte[8];
			buf.get(clientId, 0, 8);
			portId=new byte[8];
			buf.get(portId, 0, 8);
			logonToken=new byte[8];
			buf.get(logonToken, 0, 8);
			commReturnCode=new byte[4];
			buf.get(commReturnCode, 0, 4);
			commReasonCode=new byte[8];
			buf.get(commReasonCode, 0, 8);
			responseToken=new byte[4];
			buf.get(responseToken, 0, 4);
			racfPassword=new byte[8];
			buf.get(racfPassword, 0, 8);
			udFlag1=buf.get();
			udFlag2=buf.get();
			udFlag3=buf.get();
			timer=buf.get();
			ustatAddress=new byte[4];
			buf.get(ustatAddress, 0, 4);
			appName=new byte[8];
			buf.get(appName, 0, 8);
			rrsReturnCode=new byte[4];
			buf.get(rrsReturnCode, 0, 4);
			udArchLevel=buf.get();
			protocolLevel=buf.get();
			udReserved2 = new byte[10];
			buf.get(udReserved2, 0, 10);
			rerouteName=new byte[8];
			buf.get(rerouteName, 0, 8);			
			adaptorName=new byte[8];
			buf.get(adaptorName, 0, 8);
			driverName=new byte[8];
			buf.get(driverName, 0, 8);
			localIMSId=new byte[8];
			buf.get(localIMSId, 0, 8);
			remoteIMSConn=new byte[8];
			buf.get(remoteIMSConn, 0, 8);
			remoteIMSId=new byte[8];
			buf.get(remoteIMSId, 0, 8);
			remoteTranCode=new byte[8];
			buf.get(remoteTranCode, 0, 8);
			remoteUserId=new byte[8];
			buf.get(remoteUserId, 0, 8);
			sessionToken=new byte[8];
			buf.get(sessionToken, 0, 8);
			udReserved3 = new byte[2];
			buf.get(udReserved3, 0, 2);
			tranExpirationTime=new byte[16];
			buf.get(tranExpirationTime, 0, 16);
			correlationTokenLength = buf.getShort();
			// Only the sign of correlationTokenLength is tested. Any positive value reads the same
			// 40 bytes, in the order 2+4+8+8+8+8+2, whatever the stated length. Zero or negative
			// leaves all seven token fields as empty arrays.
			if (correlationTokenLength > 0){
				udReserved4=new byte[2];
				buf.get(udReserved4, 0, 2);
				imsId=new byte[4];
				buf.get(imsId, 0, 4);
				tMemberToken=new byte[8];
				buf.get(tMemberToken, 0, 8);
				otmaMessageToken=new byte[8];
				buf.get(otmaMessageToken, 0, 8);
				otmaTpipeName=new byte[8];
				buf.get(otmaTpipeName, 0, 8);
				icalUserId=new byte[8];
				buf.get(icalUserId, 0, 8);
				udReserved5 = new byte[2];
				buf.get(udReserved5, 0, 2);

			} else {
				// Empty rather than null, so the matching getters and ...AsString methods return
				// zero-length results ("" for text) when no correlation token was sent.
				udReserved4=new byte[0];
				imsId=new byte[0];
				tMemberToken=new byte[0];
				otmaMessageToken=new byte[0];
				otmaTpipeName=new byte[0];
				icalUserId=new byte[0];
				udReserved5 = new byte[0];
			}
		}

		public byte[] getUdReserved1() {
			return udReserved1;
		}

		public byte[] getDestId() {
			return destId;
		}

        public String getDestIdAsString() {
            return getByteArrayAsString(destId).trim();
        }

		public byte[] getClientId() {
			return clientId;
		}

        public String getClientIdAsString() {
            return getByteArrayAsString(clientId).trim();
        }

		public byte[] getPortId() {
			return portId;
		}

        public String getPortIdAsString() {
            return getByteArrayAsString(portId).trim();
        }

		public byte[] getLogonToken() {
			return logonToken;
		}

        public String getLogonTokenAsString() {
            return getByteArrayAsString(logonToken).trim();
        }

		/**
		 * The 4 return-code bytes are combined big-endian. 00 00 01 04 gives 260.
		 */
		public int getCommReturnCode() {
			return byteArrayToInt(commReturnCode, 0);
		}

		public byte[] getCommReasonCode() {
			return commReasonCode;
		}

        public String getCommReasonCodeAsString() {
            return getByteArrayAsString(commReasonCode).trim();
        }

		public byte[] getResponseToken() {
			return responseToken;
		}

        public String getResponseTokenAsString() {
            return getByteArrayAsString(responseToken).trim();
        }

		public byte[] getRacfPassword() {
			return racfPassword;
		}
		
        public String getRacfPasswordAsString() {
            return getByteArrayAsString(racfPassword).trim();
        }

		public byte getUdFlag1() {
			return udFlag1;
		}

		public byte getUdFlag2() {
			return udFlag2;
		}

		public byte getUdFlag3() {
			return udFlag3;
		}

		public byte getTimer() {
			return timer;
		}

		public byte[] getUstatAddress() {
			return ustatAddress;
		}

        public String getUstatAddressAsString() {
            return getByteArrayAsString(ustatAddress).trim();
        }

		public byte[] getAppName() {
			return appName;
		}

        public String getAppNameAsString() {
            return getByteArrayAsString(appName).trim();
        }

		public byte[] getRrsReturnCode() {
			return rrsReturnCode;
		}

        public String getRrsReturnCodeAsString() {
            return getByteArrayAsString(rrsReturnCode).trim();
        }

		public byte getUdArchLevel() {
			return udArchLevel;
		}

		public byte getProtocolLevel() {
			return protocolLevel;
		}

		public byte[] getUdReserved2() {
			return udReserved2;
		}

		public byte[] getRerouteName() {
			return rerouteName;
		}

        public String getRerouteNameAsString() {
            return getByteArrayAsString(rerouteName).trim();
        }

		public byte[] getAdaptorName() {
			return adaptorName;
		}

        public String getAdaptorNameAsString() {
            return getByteArrayAsString(adaptorName).trim();
        }

		public byte[] getDriverName() {
			return driverName;
		}

        public String getDriverNameAsString() {
            return getByteArrayAsString(driverName).trim();
        }

		public byte[] getLocalIMSId() {
			return localIMSId;
		}

        public String getLocalIMSIdAsString() {
            return getByteArrayAsString(localIMSId).trim();
        }

		public byte[] getRemoteIMSConn() {
			return remoteIMSConn;
		}

        public String getRemoteIMSConnAsString() {
            return getByteArrayAsString(remoteIMSConn).trim();
        }

		public byte[] getRemoteIMSId() {
			return remoteIMSId;
		}
		
		public String getRemoteIMSIdAsString() {
            return getByteArrayAsString(remoteIMSId).trim();
        }

		public byte[] getRemoteTranCode() {
			return remoteTranCode;
		}

        public String getRemoteTranCodeAsString() {
            return getByteArrayAsString(remoteTranCode).trim();
        }

		public byte[] getRemoteUserId() {
			return remoteUserId;
		}

        public String getRemoteUserIdAsString() {
            return getByteArrayAsString(remoteUserId).trim();
        }

		public byte[] getSessionToken() {
			return sessionToken;
		}

		public String getSessionTokenAsString() {
            return getByteArrayAsString(sessionToken).trim();
        }

		public byte[] getUdReserved3() {
			return udReserved3;
		}

		public byte[] getTranExpirationTime() {
			return tranExpirationTime;
		}

		public String getTranExpirationTimeAsString() {
            return getByteArrayAsString(tranExpirationTime).trim();
        }

		public short getCorrelationTokenLength() {
			return correlationTokenLength;
		}

		public byte[] getUdReserved4() {
			return udReserved4;
		}

		public byte[] getImsId() {
			return imsId;
		}

        public String getImsIdAsString() {
            return getByteArrayAsString(imsId).trim();
        }

		public byte[] gettMemberToken() {
			return tMemberToken;
		}

        public String gettMemberTokenAsString() {
            return getByteArrayAsString(tMemberToken).trim();
        }

		public byte[] getOtmaMessageToken() {
			return otmaMessageToken;
		}
		
        public String getOtmaMessageTokenAsString() {
            return getByteArrayAsString(otmaMessageToken).trim();
        }

		public byte[] getOtmaTpipeName() {
			return otmaTpipeName;
		}
		
        public String getOtmaTpipeNameAsString() {
            return getByteArrayAsString(otmaTpipeName).trim();
        }

		public byte[] getIcalUserId() {
			return icalUserId;
		}

        public String getIcalUserIdAsString() {
            return getByteArrayAsString(icalUserId).trim();
        }

		public byte[] getUdReserved5() {
			return udReserved5;
		}

		/**
		 * Shifts each byte into place, most significant first; offset+4 must not exceed b.length.
		 * A high first byte wraps into the sign bit. For FF FF FF FF, the four terms are
		 * -16777216, 16711680, 65280 and 255, which sum to -1.
		 */
		public static int byteArrayToInt(byte[] b, int offset) {
			int value = 0;
			for (int i = 0; i < 4; i++) {
				int shift = (4 - 1 - i) * 8;
				value += (b[i + offset] & 0x000000FF) << shift;
			}
			return value;
		}
	}

	/**
	 * Expects the control header segment first, then one segment for each optional header that
	 * otmaHeaderBitmap flags, in the order state (8), security (4), user data (2). Headers not
	 * flagged stay null.
	 */
	protected IMSOTMAHeaders(List<byte[]> segments, String encoding, byte otmaHeaderBitmap) {
		// next walks the list. Segment 0 always goes to the control header, and each flagged
		// optional header takes the following index. With a bitmap of 0x0A, segment 1 becomes the
		// state header and segment 2 the user data header. If the list has fewer segments than
		// flags, List.get throws before the later headers are built.
		int next = 0;
		ByteBuffer buf=ByteBuffer.wrap(segments.get(next++));

		cmHeader=new MessageControlHeader(buf, encoding);
		// The bitmap byte may be negative, but masking with a small positive constant isolates the
		// one bit either way. Bits other than 8, 4 and 2 are never examined.
		if ((otmaHeaderBitmap & 8) == 8) {
			buf=ByteBuffer.wrap(segments.get(next++));
			stateHeader=new StateDataHeader(buf, encoding);
		}
		if ((otmaHeaderBitmap & 4) == 4) {
			buf=ByteBuffer.wrap(segments.get(next++));
			secHeader=new SecurityDataHeader(buf, encoding);
		}
		if ((otmaHeaderBitmap & 2) == 2) {
			buf=ByteBuffer.wrap(segments.get(next++));
			userHeader= new UserDataHeader(buf, encoding);
		}
	}
	
	public MessageControlHeader getCmHeader() {
		return cmHeader;
	}

	public StateDataHeader getStateHeader() {
		return stateHeader;
	}

	public SecurityDataHeader getSecHeader() {
		return secHeader;
	}

	public UserDataHeader getUserHeader() {
		return userHeader;
	}
}
