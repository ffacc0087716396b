package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class IMSType2InputMessage extends AbstractIMSInputMessage {
	private byte flag1;
	private byte flag2;
	private byte flag3;
	private byte flag4;
	private byte[] destId;
	private byte[] lTerm;
	private byte[] racfUserid;
	private byte[] racfGroupname;
	private byte[] racfPW;
	private byte[] racfApplname;
	private byte[] rerouteName;
	private static final int OFFSET = 2;

	/**
	 * @param rawMessage
	 * @throws IOException
	 */
	public IMSType2InputMessage(final ByteBuffer rawMessage) throws IOException {
		super(rawMessage);
		// Any other message type is rejected. The order matters: setheader reads the flags that
		// setEncoding then tests.
		if (type == 2) {
			segmentMessage(rawMessage);
			setheader();
			setEncoding();
			// A tran code found in the first data segment replaces the header tran code when it is
			// non-empty. It comes back with the blanks after it; a token longer than 8 bytes comes
			// back cut at 8 with no blank, so a code that ends in no blank is taken only at the
			// segment end.
			byte[] firstSegment = segments.get(1);
			byte[] tranCodeInBody = getTranCodeInBody(OFFSET, firstSegment);
			byte blank = (byte) (encoding.equals(ENCODING_CP037) || encoding.equals(ENCODING_CP1047) ? 0x40 : 0x20);
			if (tranCodeInBody.length > 0 && (tranCodeInBody[tranCodeInBody.length - 1] == blank
					|| OFFSET + tranCodeInBody.length == firstSegment.length)) {
				tranCode = tranCodeInBody;
			}
		} else {
			String message = GHBaseMessages.getInstance().getValue("IMSConnectTransportException_NoneType2MessagesNotRecognized"); //$NON-NLS-1$
			throw new IOException(message);
		}
	}

	@Override
	protected void setheader() {
		super.setheader();
		ByteBuffer headerBuffer = ByteBuffer.wrap(segments.firstElement());
		// Flags start at byte 26 of the header segment, followed by three fixed 8-byte fields:
		// tran code, destination ID and LTERM.
		headerBuffer.position(26);
		flag1 = headerBuffer.get();
		flag2 = headerBuffer.get();
		flag3 = headerBuffer.get();
		flag4 = headerBuffer.get();
		tranCode = new byte[8];
		headerBuffer.get(tranCode, 0, 8);
		destId = new byte[8];
		headerBuffer.get(destId, 0, 8);
		lTerm = new byte[8];
		headerBuffer.get(lTerm, 0, 8);
		
        // The RACF and reroute fields are optional: each is read only if bytes remain, so a
        // shorter header leaves the rest null.
        if (headerBuffer.hasRemaining()) {
        	racfUserid = new byte[8];
        	headerBuffer.get(racfUserid, 0, 8);
        }
        if (headerBuffer.hasRemaining()) {
        	racfGroupname = new byte[8];
        	headerBuffer.get(racfGroupname, 0, 8);
        }
        if (headerBuffer.hasRemaining()) {
        	racfPW = new byte[8];
        	headerBuffer.get(racfPW, 0, 8);
        }
        if (headerBuffer.hasRemaining()) {
        	racfApplname = new byte[8];
        	headerBuffer.get(racfApplname, 0, 8);
        }
        if (headerBuffer.hasRemaining()) {
        	rerouteName = new byte[8];
        	headerBuffer.get(rerouteName, 0, 8);
        }
	}

	@Override
    protected void setEncoding() {
		// 0x020 ES
		// 0x001 ES U8
		// 0x002 ES U16
		if ((this.getF1() & 0x20) == 0x20) {
			byte es = this.getES();
			if ((es & 0x01) == 0x01) {
				this.encoding = "utf8";
			}
			else if ((es & 0x02) == 0x02) {
				this.encoding = "ucs2";
			}
			else {
				this.encoding = "utf8";
			}
		}
		else {
			super.setEncoding();
		}
	}

	
	@Override
	public byte[][] getUserData() {
		// get all the user data segments, one byte array per segment.
		int segmentCount = segments.size();
		// Two segments are left out, the header at index 0 and the last segment, so user data
		// comes from indexes 1 to segmentCount minus 2.
		byte[][] userData = new byte[segmentCount-2][];
		
		// Loop thru segments grabbing data. Segment 0 is the header, so +1 to the index for the address
		for(int i = 0; i < segmentCount - 2; i++){
			int segmentLength = segments.get(i+1).length;
			// the first user data segment also holds the tran code, which is left out
			int segmentUserDataLength = segmentLength - OFFSET - (i == 0 ? tranCode.length : 0);
			userData[i] = new byte[segmentUserDataLength];

			System.arraycopy(segments.get(i+1), OFFSET + (i==0 ? tranCode.length : 0), userData[i], 0, segmentUserDataLength);
		}
		return userData;
	}
	
	/**
	 * Overloaded method to return single flattened user data
	 */
	@Override
	public byte[] getFlattenedUserData() {
		// get all the user data segments to create a single User Data byte array.
		int segmentCount = segments.size();
		int userDataLength=0;
		//calculate the total length of all the segments-(no of segment*2)
		for(int i = 1; i < segmentCount -1; i = i + 1){
			int segmentLength = segments.get(i).length;
			// the first user data segment also holds the tran code, which is left out
			userDataLength +=segmentLength - OFFSET - (i == 1 ? tranCode.length : 0);
			
		}

		byte[] userData = new byte[userDataLength];
		int userDataOffset=0;
		// Loop thru segments grabbing data. Segment 0 is the header, so user data starts at i == 1
		for(int i = 1; i < segmentCount - 1; i = i + 1){
			int segmentLength = segments.get(i).length;
			// the first user data segment also holds the tran code, which is left out
			int segmentUserDataLength = segmentLength - OFFSET - (i == 1 ? tranCode.length : 0);
			
			System.arraycopy(segments.get(i), OFFSET + (i==1 ? tranCode.length : 0), userData, userDataOffset, segmentUserDataLength);
			userDataOffset += segmentUserDataLength;
			
		}
		return userData;
	}
	

	public byte getF1() {
		return flag1;
	}

	public byte getF2() {
		return flag2;
	}
	
	public CommitMode getCommitMode() {
		return CommitMode.fromValue(this.getF2());
	}

	public byte getF3() {
		return flag3;
	}
	
	public SyncLevel getSyncLevel() {
		return SyncLevel.fromValue(this.getF3());
	}

	public byte getF4() {
		return flag4;
	}

	public byte[] getDestId() {
		return destId;
	}

	public String getDestIdAsString() {
		return this.getByteArrayAsTrimmedString(destId);
	}

	public byte[] getlTerm() {
		return lTerm;
	}

	public String getlTermAsString() {
		return this.getByteArrayAsTrimmedString(lTerm);
	}

	public byte[] getRacfUserid() {
		return racfUserid;
	}

	public String getRacfUseridAsString() {
		return this.getByteArrayAsTrimmedString(racfUserid);
	}
	
	public byte[] getRacfGroupname() {
		return racfGroupname;
	}

	public String getRacfGroupnameAsString() {
		return this.getByteArrayAsTrimmedString(racfGroupname);
	}
	
	public byte[] getRacfPW() {
		return racfPW;
	}

	public String getRacfPWAsString() {
		return this.getByteArrayAsTrimmedString(racfPW);
	}

	public byte[] getRacfApplname() {
		return racfApplname;
	}

	public String getRacfApplnameAsString() {
		return this.getByteArrayAsTrimmedString(racfApplname);
	}

	public byte[] getRerouteName() {
		return rerouteName;
	}

	public String getRerouteNameAsString() {
		return this.getByteArrayAsTrimmedString(rerouteName);
	}

	@Override
	public Map<String, String> toProperties() {
		Map<String,String> properties = super.toProperties();
		properties.put("DatastoreName", this.getDestIdAsString());
		properties.put("TranCode", this.getTranCodeAsString().trim());
		return properties;
	}
	
	public InteractionType getInteractionType() {
		String messageTypeString = this.getByteArrayAsString(new byte[] {flag4});
		// A flag 4 value of 0x40 is passed as a space; otherwise its first character in the
		// message encoding is used.
		return InteractionType.fromF3AndF4Values(flag3, flag4 == 0x40 ? ' ' : messageTypeString.charAt(0));
	}


}
