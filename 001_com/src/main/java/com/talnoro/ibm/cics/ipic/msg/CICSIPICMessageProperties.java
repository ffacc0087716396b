/*
 * Parses a raw IPIC message into a string map. toProperties finds the header by a text marker and
 * the body by the first CRLF CRLF, then passes each slice to a nested parser that reads it field
 * by field with a ByteBuffer. IPIC_IS_Header reads fixed fields plus groups that depend on values
 * already read. IPIC_IS_Body splits the body into length-prefixed fields and sends type 67 fields
 * to IPIC_IS_Body_IS43. One shared map collects results from both parsers, and only ISHH_CCSID and
 * MIRROR_TRANSID are written to it here.
 */
package com.talnoro.ibm.cics.ipic.msg;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Some well-used constants for the message headers/properties and utility
 * functions that assist in parsing the IPIC headers
 *
 */
public class CICSIPICMessageProperties {
	/**
	 * TRAN_ID and CCSID hold the same strings as ISHH_ATTACH_TRAN_ID and ISHH_CCSID, so a lookup
	 * under either name reaches the same map entry.
	 */
	public static final String TRAN_ID = "ISHH_ATTACH_TRAN_ID";
	public static final String CCSID = "ISHH_CCSID";
	public static final String MIRROR_TRANSID = "ISHH_MIRROR_TRAN_ID";
	public static final String X_IBM_CICS_IS = "X_IBM_CICS_IS";
	public static final String X_IBM_CICS_IS_UOW = "X_IBM_CICS_IS_UOW";
	public static final String X_IBM_CICS_IS_ODR = "X_IBM_CICS_IS_ODR";
	public static final String X_IBM_CICS_IS_ADAPTER = "X_IBM_CICS_IS_ADAPTER";

	// ISHH-HEADER
	public static final String ISHH_IBM_CICS_IS = "X-IBM-CICS-IS";
	public static final String ISHH_MAJOR_VERSION = "ISHH_MAJOR_VERSION";
	public static final String ISHH_MINOR_VERSION = "ISHH_MINOR_VERSION";
	public static final String ISHH_MSG_TYPE = "ISHH_MSG_TYPE";
	public static final String ISHH_CONV_STATE = "ISHH_CONV_STATE";
	public static final String ISHH_CONV_ID = "ISHH_CONV_ID";
	public static final String ISHH_PREV_CONV_ID = "ISHH_PREV_CONV_ID";
	public static final String ISHH_REQUEST_TYPE = "ISHH_REQUEST_TYPE";
	public static final String ISHH_CONV_ID8 = "ISHH_CONV_ID8";
	public static final String ISHH_PREV_CONV_ID8 = "ISHH_PREV_CONV_ID8";
	public static final String ISHH_MSG_SEQNO = "ISHH_MSG_SEQNO";
	public static final String ISHH_CHAIN = "ISHH_CHAIN";
	public static final String ISHH_CHAIN_SEQNO = "ISHH_CHAIN_SEQNO";
	public static final String ISHH_ATTACH_TRAN_ID = "ISHH_ATTACH_TRAN_ID";
	public static final String ISHH_SRC_TOKEN = "ISHH_SRC_TOKEN";
	public static final String ISHH_CCSID = "ISHH_CCSID";
	public static final String ISHH_ENDIAN = "ISHH_ENDIAN";
	public static final String ISHH_CMD_ID = "ISHH_CMD_ID";
	public static final String ISHH_CMD_DATA_RESERVED = "ISHH_CMD_DATA_RESERVED";

	// UOW
	public static final String ExtraField_MirrorTransId = "MirrorTransId";

	// IPIC field
	public static final String ISFLD_IS08_DATA = "ISFLD_IS08_DATA";
	public static final String ISFLD_IS43_DATA = "ISFLD_IS43_DATA";
	public static final String ISFLD_IS44_DATA = "ISFLD_IS44_DATA";
	public static final String ISFLD_IS45_DATA = "ISFLD_IS45_DATA";

	// IPIC app fields
	public static final int ISFLD_IS01_TYPE = 1;
	public static final int ISFLD_IS02_TYPE = 2;
	public static final int ISFLD_IS08_TYPE = 8;
	/**
	 * The IS43, IS44 and IS45 type codes are 67, 68 and 69, and only 67 gets a parser in
	 * IPIC_IS_Body. ISFLD_IS08_TYPE is also matched as the IS43 subfield type that carries the
	 * mirror transaction id.
	 */
	public static final int ISFLD_IS43_TYPE = 67;
	public static final int ISFLD_IS44_TYPE = 68;
	public static final int ISFLD_IS45_TYPE = 69;

	public static final String ISFLD_LENGTH = "ISFLD_LENGTH";
	public static final String ISFLD_TYPE = "ISFLD_TYPE";
	public static final String ISFLD_DATA = "ISFLD_DATA";

	// IS_43
	public static final String IS43_LEN_FIXED = "IS43_LEN_FIXED";
	public static final String IS43_FMH_TYPE = "IS43_FMH_TYPE";
	public static final String IS43_GROUP = "IS43_GROUP";
	public static final String IS43_FUNCTION = "IS43_FUNCTION";
	public static final String IS43_Reserved = "Reserved";
	// Option of IS
	public static final String IS43_OPTION_LEN = "IS43_OPTION_LEN";
	public static final String IS43_OPTIONS = "IS43_OPTIONS";
	public static final String IS43_ARG_EXISTENCE = "IS43_ARG_EXISTENCE";
	public static final String IS43_COMMAND_FLAGS = "IS43_COMMAND_FLAGS";
	public static final String IS43_KEYW_EXISTENCE = "IS43_KEYW_EXISTENCE";
	public static final String IS43_INVPROG_LEN = "IS43_INVPROG_LEN";
	public static final String IS43_INVPROG = "IS43_INVPROG";
	// subfields of IS43
	public static final String IS43_SUBFIELDS = "IS43_SUBFIELDS";
	public static final String IS43_SUB_LEN = "IS43_SUB_LEN";
	public static final String IS43_SUB_TYPE = "IS43_SUB_TYPE";
	public static final String IS43_SUB_DATA = "IS43_SUB_DATA";
	public static final String IS43_SUB_TYPE_2 = "IS43_SUB_PROGRAM";
	public static final String IS43_SUB_TYPE_4 = "IS43_SUB_CLENGTH";
	public static final String IS43_SUB_TYPE_6 = "IS43_SUB_COMMAREA";
	public static final String IS43_SUB_TYPE_8 = "IS43_SUB_TRANSID";
	public static final String IS43_SUB_TYPE_10 = "IS43_SUB_HEXTRANS";

	// IS_44
	public static final String IS44_CHAN_LEN = "IS44_CHAN_LEN";
	public static final String IS44_CHAN_EYE = "IS44_CHAN_EYE";
	public static final String IS44_CHAN_INAME = "IS44_CHAN_INAME";
	public static final String IS44_CHAN_VERSION = "IS44_CHAN_VERSION";
	public static final String IS44_Reserved = "IS44_Reserved";
	public static final String IS44_CHAN_CCSID = "IS44_CHAN_CCSID";
	public static final String IS44_CHAN_CNUM = "IS44_CHAN_CNUM";

	// IS_45
	public static final String IS45_CHDR_LEN = "IS45_CHDR_LEN";
	public static final String IS45_CHDR_EYE = "IS45_CHDR_EYE";
	public static final String IS45_CHDR_CNAME = "IS45_CHDR_CNAME";
	public static final String IS45_CHDR_BITS = "IS45_CHDR_BITS";
	public static final String IS45_CHDR_DATATYPE = "IS45_CHDR_DATATYPE";
	public static final String IS45_CHDR_CCSID = "IS45_CHDR_CCSID";
	public static final String IS45_CHDR_DATA = "IS45_CHDR_DATA";

	/**
	 * Upper bound on a single body field length, 2,048,000 bytes; a field claiming more stops body
	 * parsing.
	 */
	public static final int IS_MESSAGE_MAX_LENGTH = 2000 * 1024;

	private static final Logger log = LoggerFactory.getLogger(CICSIPICMessageProperties.class);

	/**
	 * Exceptions are logged and swallowed, so a malformed message gives back a partial or empty
	 * map instead of an error. Offsets found in the decoded String are used as byte positions,
	 * which holds only when the default charset decodes each byte to one character.
	 */
	public static Map<String, String> toProperties(byte[] byteArray) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			ByteBuffer buffer = ByteBuffer.wrap(byteArray);
			// 1. Process Header
			// first get the index for start
			String header1 = "X-ibm-cics-is:";
			byte[] temp = buffer.array();
			String content = new String(temp);
			// The search is case-sensitive. If the marker is absent, indexOf returns -1,
			// buffer.position(-1) throws, and the map comes back empty.
			int begin = content.indexOf(header1);
			int end;
			// second get the index for end
			buffer.position(begin);
			byte[] header1end = new byte[] { 0x0d, 0x0a };
			int position = buffer.position();
			int len = buffer.capacity() - position;
			// Copies from the marker to the end of the array into a capacity-sized array, so the
			// tail stays zero-filled and the CRLF index found is relative to the marker.
			temp = new byte[buffer.capacity()];
			buffer.get(temp, 0, len);
			content = new String(temp);
			String header1endString = new String(header1end);
			end = content.indexOf(header1endString);
			buffer.rewind();
			// Turns the relative CRLF index back into an absolute offset. For example, a marker at
			// 10 and a CRLF 60 bytes later give end 70, so the header slice is bytes 10 to 69,
			// without the CRLF.
			end = position + end;
			// create new header byteBuffer
			byte[] segmentHeader = new byte[end - begin];
			buffer.position(begin);
			buffer.get(segmentHeader, 0, end - begin);
			ByteBuffer buffer_IS = ByteBuffer.wrap(segmentHeader);
			IPIC_IS_Header IS_Header = new IPIC_IS_Header();
			// The header is parsed before the body; if it runs past its slice,
			// BufferUnderflowException skips body parsing entirely.
			IS_Header.getProperties(buffer_IS, map);
			// end of processing Header
			// Processing body
			byte[] bodyBegin = new byte[] { 0x0d, 0x0a, 0x0d, 0x0a };
			len = buffer.capacity();
			temp = new byte[buffer.capacity()];
			buffer.position(0);
			buffer.get(temp, 0, len);
			content = new String(temp);
			String bodyBeginString = new String(bodyBegin);
			// The first CRLF CRLF anywhere in the message marks the body, which starts four bytes
			// after it.
			begin = content.indexOf(bodyBeginString);
			begin = begin + 4;
			// end is capacity + 1 so that end - begin - 1 equals capacity - begin. With capacity
			// 100 and CRLF CRLF at 40, begin is 44 and the body is the 56 bytes 44 to 99.
			end = buffer.capacity() + 1;
			byte[] segmentBody = new byte[end - begin - 1];
			buffer.position(begin);
			buffer.get(segmentBody, 0, end - begin - 1);
			buffer_IS = ByteBuffer.wrap(segmentBody);
			IPIC_IS_Body IS_Body = new IPIC_IS_Body();
			IS_Body.getProperties(buffer_IS, map);
		} catch (Exception e) {
			log.log(Level.ERROR, e.getMessage());
		} catch (Throwable e) {
			// any other failure still yields the properties gathered so far
		}

		return map;
	}

	/**
	 * Keeps the raw header fields after getProperties; toProperties makes a fresh instance for
	 * each message.
	 */
	public static class IPIC_IS_Header {

		private byte[] ISHH_X_IBM_CICS_IS;// 15bytes
		private byte ISHH_MAJOR_VERSION;
		private byte ISHH_MINOR_VERSION;
		private byte ISHH_MSG_TYPE;
		private byte ISHH_CONV_STATE;
		private byte[] ISHH_CONV_ID; // 6bytes
		private byte[] ISHH_PREV_CONV_ID;// 6bytes
		private byte[] ISHH_REQUEST_TYPE;// 2bytes
		private byte[] ISHH_CONV_ID8; // 8bytes
		private byte[] ISHH_PREV_CONV_ID8;// 16bytes
		private byte[] ISHH_MSG_SEQNO;// 6bytes
		private byte ISHH_CHAIN;
		private byte[] ISHH_CHAIN_SEQNO;// 6bytes
		private byte[] ISHH_ATTACH_TRAN_ID; // 4byte
		private byte[] ISHH_SRC_TOKEN;// 8byte
		private byte[] ISHH_CCSID;// 5byte
		private byte ISHH_ENDIAN;
		private byte[] ISHH_CMD_ID;// 2byte
		private byte[] ISHH_CMD_DATA_RESERVED;// 2byte

		/**
		 * Fields are read strictly in wire order, and the optional groups depend on values already
		 * read, so the order of these reads must not change. With no optional group present the
		 * header takes 38 bytes.
		 */
		public void getProperties(ByteBuffer buffer, Map<String, String> map) {
			ISHH_X_IBM_CICS_IS = new byte[15];
			buffer.get(ISHH_X_IBM_CICS_IS, 0, 15);

			ISHH_MAJOR_VERSION = buffer.get();

			ISHH_MINOR_VERSION = buffer.get();

			ISHH_MSG_TYPE = buffer.get();

			ISHH_CONV_STATE = buffer.get();

			ISHH_CONV_ID = new byte[6];
			buffer.get(ISHH_CONV_ID, 0, 6);
			// Version 0x32 or 0x33 with message type 0x44 adds 8 bytes: previous conversation id
			// and request type. Version 0x33 with 0x44 also adds the 24 bytes read next.
			if (ISHH_MAJOR_VERSION == 0x32 && ISHH_MSG_TYPE == 0x44
					|| ISHH_MAJOR_VERSION == 0x33 && ISHH_MSG_TYPE == 0x44) {
				ISHH_PREV_CONV_ID = new byte[6];
				buffer.get(ISHH_PREV_CONV_ID, 0, 6);

				ISHH_REQUEST_TYPE = new byte[2];
				buffer.get(ISHH_REQUEST_TYPE, 0, 2);
			}
			if (ISHH_MAJOR_VERSION == 0x33 && ISHH_MSG_TYPE == 0x44) {
				ISHH_CONV_ID8 = new byte[8];
				buffer.get(ISHH_CONV_ID8, 0, 8);
				ISHH_PREV_CONV_ID8 = new byte[16];
				buffer.get(ISHH_PREV_CONV_ID8, 0, 16);
			}

			ISHH_MSG_SEQNO = new byte[6];
			buffer.get(ISHH_MSG_SEQNO, 0, 6);

			ISHH_CHAIN = buffer.get();

			ISHH_CHAIN_SEQNO = new byte[6];
			buffer.get(ISHH_CHAIN_SEQNO, 0, 6);

			// With conversation state 0x42, another 18 bytes follow: attach tran id, source token,
			// CCSID and endian flag.
			if (ISHH_CONV_STATE == 0x42) {
				ISHH_ATTACH_TRAN_ID = new byte[4];
				buffer.get(ISHH_ATTACH_TRAN_ID, 0, 4);

				ISHH_SRC_TOKEN = new byte[8];
				buffer.get(ISHH_SRC_TOKEN, 0, 8);

				ISHH_CCSID = new byte[5];
				buffer.get(ISHH_CCSID, 0, 5);

				ISHH_ENDIAN = buffer.get();

				// The CCSID is stored as text decoded with the default charset. It is put only
				// after all 18 bytes are read, so an underflow inside this group leaves it out.
				map.put(CICSIPICMessageProperties.ISHH_CCSID, new String(ISHH_CCSID));

			}
			// Message types 0x43 and 0x58 add 4 more bytes, which are read but not stored.
			if (ISHH_MSG_TYPE == 0x43 || ISHH_MSG_TYPE == 0x58) {
				ISHH_CMD_ID = new byte[2];
				buffer.get(ISHH_CMD_ID, 0, 2);

				ISHH_CMD_DATA_RESERVED = new byte[2];
				buffer.get(ISHH_CMD_DATA_RESERVED, 0, 2);
			}
		}
	}

	public static class IPIC_IS_Body {
		public void getProperties(ByteBuffer buffer, Map<String, String> map) {
			// A body shorter than 4 bytes is only logged; the loop below then does nothing,
			// because fewer than 6 bytes remain.
			if (buffer.capacity() < 4) {
				log.log(Level.ERROR, "Invalid message in IPIC bytebuffer");
			}

			// Each body field starts with a 4-byte big-endian length that counts the whole field,
			// followed by a 2-byte type.
			while (buffer.capacity() - buffer.position() >= 6) {

				int isfld_length = buffer.getInt();
				short isfld_type = buffer.getShort();
				// Steps back over the 6 bytes just peeked, so each sub-buffer begins with its own
				// length and type, as IPIC_IS_Body_IS43 expects.
				buffer.position(buffer.position() - 6);
				// An out-of-range length ends parsing of all remaining fields. For example, bytes
				// 00 00 00 20 00 43 give a valid 32-byte field of type 67.
				if (isfld_length < 6 || isfld_length > IS_MESSAGE_MAX_LENGTH) {
					return;
				}
				byte[] data = new byte[isfld_length];
				// A length larger than the bytes left throws BufferUnderflowException, which
				// toProperties catches.
				buffer.get(data, 0, isfld_length);
				ByteBuffer subBuffer = ByteBuffer.wrap(data);
				// Fields of other types are consumed and skipped.
				switch (isfld_type) {

				case ISFLD_IS01_TYPE:
					break;
				case ISFLD_IS02_TYPE:
					break;
				case ISFLD_IS08_TYPE:
					break;
				case ISFLD_IS43_TYPE:
					IPIC_IS_Body_IS43 IS43 = new IPIC_IS_Body_IS43();
					IS43.getProperties(subBuffer, map);
					break;
				case ISFLD_IS44_TYPE:
					break;
				case ISFLD_IS45_TYPE:
					break;
				}
			}
		}

		public static class IPIC_IS_Body_IS43 {
			private byte[] ISFLD_LENGTH;// 4 bytes
			private byte[] ISFLD_TYPE; // 2bytes
			private byte IS43_LEN_FIXED;
			private byte IS43_FMH_TYPE;
			private byte IS43_GROUP;
			private byte IS43_FUNCTION;
			private byte[] Reserved; // 2bytes
			private byte IS43_OPTION_LEN;
			private byte[] IS43_OPTIONS;// IS43_OPTION_LEN bytes
			private byte IS43_INVPROG_LEN;
			private byte[] IS43_INVPROG;// IS43_INVPROG_LEN bytes
			// subfields of IS43
			private byte[] IS43_SUB_LEN;// 2bytes
			private byte IS43_SUB_TYPE;
			private byte[] IS43_SUB_DATA; // SUB-LEN-3 bytes

			/**
			 * Expects the buffer to begin with the 6-byte field prefix. It then reads the fixed
			 * IS43 part, the options and the program name, each of the last two preceded by a
			 * 1-byte length, and finally a run of subfields.
			 */
			public void getProperties(ByteBuffer buffer,
					Map<String, String> map) {
				ISFLD_LENGTH = new byte[4];
				buffer.get(ISFLD_LENGTH, 0, 4);

				ISFLD_TYPE = new byte[2];
				buffer.get(ISFLD_TYPE, 0, 2);

				IS43_LEN_FIXED = buffer.get();

				IS43_FMH_TYPE = buffer.get();

				IS43_GROUP = buffer.get();

				IS43_FUNCTION = buffer.get();

				Reserved = new byte[2];
				buffer.get(Reserved, 0, 2);

				IS43_OPTION_LEN = buffer.get();

				// Length bytes are signed in Java, so values above 127 become negative and the
				// array allocation throws, which toProperties catches.
				IS43_OPTIONS = new byte[IS43_OPTION_LEN];
				buffer.get(IS43_OPTIONS, 0, IS43_OPTION_LEN);

				IS43_INVPROG_LEN = buffer.get();

				IS43_INVPROG = new byte[IS43_INVPROG_LEN];
				buffer.get(IS43_INVPROG, 0, IS43_INVPROG_LEN);

				if (buffer.capacity() > buffer.position()) {
					// Each subfield has a 2-byte big-endian length that counts its 3-byte head,
					// then a 1-byte type, then length minus 3 data bytes.
					while (buffer.capacity() - buffer.position() >= 3) {
						IS43_SUB_LEN = new byte[2];
						buffer.get(IS43_SUB_LEN, 0, 2);

						IS43_SUB_TYPE = buffer.get();

						// Steps back to reread the 2 length bytes as a short; the get() after it
						// skips the type byte already held in IS43_SUB_TYPE.
						buffer.position(buffer.position() - 3);
						short is43_sub_len = buffer.getShort();
						buffer.get();
						// The +3 allows for the head already consumed: with 10 bytes left after
						// the head, lengths 3 to 13 are accepted. For example, 00 07 08 followed
						// by four bytes gives 4 data bytes.
						if (is43_sub_len >= 3 && is43_sub_len <= buffer.capacity()
								- buffer.position() + 3) {
							IS43_SUB_DATA = new byte[is43_sub_len - 3];
							buffer.get(IS43_SUB_DATA, 0, is43_sub_len - 3);
						} else {
							log.log(Level.ERROR, "Not supported IS body");
							// An unusable length skips only the 3-byte head, so scanning resumes
							// at the next byte, not at the next subfield.
							continue;
						}
						switch (IS43_SUB_TYPE) {
						case ISFLD_IS08_TYPE:
							// Data from a type 8 subfield is converted from EBCDIC and stored as
							// the mirror transaction id; a later type 8 subfield overwrites an
							// earlier one.
							IS43_SUB_DATA = EBCDICtoASCII
									.EBCDICToASCII(IS43_SUB_DATA);
							try {
								map.put(MIRROR_TRANSID, new String(IS43_SUB_DATA, "ASCII"));
							} catch (UnsupportedEncodingException e) {
								log.log(Level.ERROR, e.getMessage());
							}
							break;
						// Other subfield types are read but not stored.
						case 3:
							break;
						case 4:
							break;
						case 6:
							break;
						case 10:
							break;
						}
					}
				}

			}

		}
	}
}
