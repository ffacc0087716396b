package com.talnoro.ibm.ims.connect.msg;

import com.talnoro.ibm.ims.connect.nls.GHBaseMessages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Parses a type 2 input message; the first segment is the header and the last segment is left out
 * of the user data.
 */
public class IMSType2InputMessage extends AbstractIMSInputMessage {

	// 4 single byte flags
	private byte f1;
	private byte f2;
	private byte f3;
	private byte f4;
	// The destination id, reported as the datastore name
	private byte[] destId;
	// specifies the 8-byte logical terminal (LTERM) name associated with this message
	private byte[] lTerm;
	private byte[] racfUserid;
	private byte[] racfGroupname;
	private byte[] racfPW;
	private byte[] racfApplname;
	private byte[] rerouteName;

	private static final int OFFSET = 2;

	public IMSType2InputMessage(final ByteBuffer buf, final String encodingHint) throws IOException{
		super(buf, encodingHint);

		// Segmenting, header reading and encoding must run in this order: the encoding depends on
		// f1, which setheader reads from the first segment.
		if (type == 2) {
			segmentMessage(buf);
			setheader();
			setEncoding();
			final byte[] firstSegment = segments.get(1);
			final byte[] tranCodeInBody = getTranCodeInBody(OFFSET, firstSegment);
			// A transaction code found in the body replaces the header one when non-empty. It comes
			// back with the blanks after it; a token longer than 8 bytes comes back cut at 8 with no
			// blank, so a code that ends in no blank is taken only at the segment end.
			byte blank = 64;
			try {
				blank = " ".getBytes(this.encoding)[0];
			} catch (UnsupportedEncodingException e) {
				/* keep the default, as getTranCodeInBody does */
			}
			if (tranCodeInBody.length > 0 && (tranCodeInBody[tranCodeInBody.length - 1] == blank
					|| OFFSET + tranCodeInBody.length == firstSegment.length)) {
				tranCode = tranCodeInBody;
			}
		} else{
			final String err = GHBaseMessages.getInstance().getValue("IMSConnectTransportException_NoneType2MessagesNotRecognized");
			throw new IOException(err);
		}
	}

	@Override
	protected void setheader(){
		super.setheader();

		// Flag bytes start at offset 26 of the first segment; the fixed 8-byte fields follow them
		// in order.
		ByteBuffer headerBuffer = ByteBuffer.wrap(segments.firstElement()).position(26);
		f1 = headerBuffer.get();
		f2 = headerBuffer.get();
		f3 = headerBuffer.get();
		f4 = headerBuffer.get();
		tranCode = new byte[8];
		headerBuffer.get(tranCode, 0, 8);
		destId = new byte[8];
		headerBuffer.get(destId, 0, 8);
		lTerm = new byte[8];
		headerBuffer.get(lTerm, 0 ,8);
		// The trailing 8-byte fields are optional and read only while the header segment still has
		// bytes, so absent ones stay null.
		if(headerBuffer.hasRemaining()){
			racfUserid = new byte[8];
			headerBuffer.get(racfUserid, 0, 8);
		}
		if(headerBuffer.hasRemaining()){
			racfGroupname = new byte[8];
			headerBuffer.get(racfGroupname, 0, 8);
		}
		if(headerBuffer.hasRemaining()){
			racfPW = new byte[8];
			headerBuffer.get(racfPW, 0, 8);
		}
		if(headerBuffer.hasRemaining()){
			racfApplname = new byte[8];
			headerBuffer.get(racfApplname, 0, 8);
		}
		if(headerBuffer.hasRemaining()){
			rerouteName = new byte[8];
			headerBuffer.get(rerouteName, 0, 8);
		}
	}

	@Override
	protected void setEncoding() {
		// With f1 bit 0x20 set, the ES byte picks the encoding; bit 1 wins over bit 2, and neither
		// set falls back to "utf8".
		if((this.getF1() & 0x20) == 0x20){
			final byte es = getES();
			if ((es & 1) == 1) {
				encoding = "utf8";
			} else if ((es & 2) == 2){
				encoding = "ucs2";
			} else {
				encoding = "utf8";
			}
		} else {
			super.setEncoding();
		}
	}

	@Override
	public byte[][] getUserData() {
		final int segmentCount = segments.size();
		// Excludes the header segment and the last segment; each entry drops the first OFFSET
		// bytes.
		final byte[][] userData = new byte[segmentCount-2][];
		for (int i=0; i<segmentCount-2; i++) {
			final int segmentLength = segments.get(i+1).length;
			final int segmentUserDataLength = segmentLength-OFFSET;
			userData[i] = new byte[segmentUserDataLength];
			System.arraycopy(segments.get(i+1), OFFSET, userData[i], 0, segmentUserDataLength);
		}
		return userData;
	}

	@Override
	public byte[] getFlattenedUserData() {
		final int segmentCount = segments.size();
		int userDataLength = 0;
		for (int i=1; i<segmentCount-1; i++) {
			final int segmentLength = segments.get(i).length;
			// The first data segment also holds the transaction code after its OFFSET bytes, so
			// those bytes are left out of the flattened data.
			userDataLength += segmentLength-OFFSET - (i==1 ? tranCode.length : 0);
		}

		final byte[] userData = new byte[userDataLength];
		int userDataOffset = 0;
		for (int i=1; i<segmentCount-1; i++) {
			final int segmentLength = segments.get(i).length;
			final int segmentUserDataLength = segmentLength-OFFSET - (i==1 ? tranCode.length : 0);
			System.arraycopy(segments.get(i), OFFSET + (i==1 ? tranCode.length : 0), userData, userDataOffset, segmentUserDataLength);
			userDataOffset+=segmentUserDataLength;
		}
		return userData;
	}

	/**
	 * @return The first flag byte
	 */
	public byte getF1() {
		return f1;
	}

	/**
	 * @return The second flag byte
	 */
	public byte getF2() {
		return f2;
	}

	/**
	 * @return The commit mode represented as an enumeration.
	 */
	public CommitMode getCommitMode(){
		return CommitMode.fromValue(f2);
	}
	/**
	 * @return The third flag byte
	 */
	public byte getF3() {
		return f3;
	}

	/**
	 * @return the synclevel represented as an enumeration
	 */
	public SyncLevel getSyncLevel(){
		return SyncLevel.fromValue(f3);
	}
	/**
	 * @return The fourth flag byte
	 */
	public byte getF4() {
		return f4;
	}

	/**
	 * @return the destId
	 */
	public byte[] getDestId() {
		return destId;
	}

	/**
	 * @return the destId as a String
	 */
	public String getDestIdAsString(){
		return getByteArrayAsTrimmedString(destId);
	}

	/**
	 * @return the lTerm
	 */
	public byte[] getlTerm() {
		return lTerm;
	}

	/**
	 * @return the lTerm as a String
	 */
	public String getlTermAsString(){
		return getByteArrayAsTrimmedString(lTerm);
	}

	/**
	 * @return the racfUserid
	 */
	public byte[] getRacfUserid() {
		return racfUserid;
	}

	/**
	 * @return the racfUserid as a String
	 */
	public String getRacfUseridAsString(){
		return getByteArrayAsTrimmedString(racfUserid);
	}

	/**
	 * @return the racfGroupname
	 */
	public byte[] getRacfGroupname() {
		return racfGroupname;
	}

	/**
	 * @return the racfGroupname as a String
	 */
	public String getRacfGroupnameAsString(){
		return getByteArrayAsTrimmedString(racfGroupname);
	}

	/**
	 * @return the racfPW
	 */
	public byte[] getRacfPW() {
		return racfPW;
	}

	/**
	 * @return the racfPW as a String
	 */
	public String getRacfPWAsString(){
		return getByteArrayAsTrimmedString(racfPW);
	}

	/**
	 * @return the racfApplname
	 */
	public byte[] getRacfApplname() {
		return racfApplname;
	}

	/**
	 * @return the racfApplname as a String
	 */
	public String getRacfApplnameAsString(){
		return getByteArrayAsTrimmedString(racfApplname);
	}

	/**
	 * @return the rerouteName
	 */
	public byte[] getRerouteName() {
		return rerouteName;
	}

	/**
	 * @return the rerouteName as a String
	 */
	public String getRerouteNameAsString(){
		return getByteArrayAsTrimmedString(rerouteName);
	}

	/**
	 * This returns the DatastoreName and TranCode properties
	 */
	@Override
	public Map<String, String> toProperties(){
		final Map<String, String> properties = super.toProperties();

		properties.put("DatastoreName", getDestIdAsString());
		properties.put("TranCode", getTranCodeAsString().trim());

		return properties;
	}

	/**
	 * @return the interactionType represented as an enumeration
	 */
	public InteractionType getInteractionType(){

		// Convert the value for F4 to a character
		final String irmF4ValueAsString = getByteArrayAsString(new byte[] {f4});

		// 0x40 is a blank in EBCDIC
		return InteractionType.fromF3AndF4Values(f3, f4 == 0x40 ? ' ' : irmF4ValueAsString.charAt(0));
	}
}
