/*
 * Parses an IS43 API request or response in three parts. First comes a fixed prefix that holds the
 * group and function bytes. Next come two length-prefixed CP037 strings. Last, optional sub-fields
 * are read until fewer than three bytes remain or a bad length appears, and each sub-field body is
 * stored by its type number.
 */
package com.ibm.rational.rit.cics.ipic.msg;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IS43APIRequestResponseParser extends ISParser {
    private static final Logger log = Logger.getLogger(IS43APIRequestResponseParser.class.getName());

    // IS43 fields
    public byte group;
    public byte function;

    public String options;
    public String invokingProgram;

    // Optional sub-fields, indexed by sub type / 2; entries stay null when absent
    public byte[][] subFields = new byte[7][];

    public IS43APIRequestResponseParser(ByteBuffer buffer){
        // 4 unknown bytes
        short len = buffer.get();
        buffer.get(); // skip a byte
        group = buffer.get();
        function = buffer.get();
        // user data
        buffer.getShort();
        // Each string's length is one signed byte read just before the string.
        len = buffer.get();
        options = getString(buffer, len);
        len = buffer.get();
        invokingProgram = getString(buffer, len);

        if (buffer.hasRemaining()) {
            while (buffer.remaining() >= 3) {
                // For example, sub_len 7 with sub_type 4 gives a 4-byte body stored in
                // subFields[2].
                short sub_len = buffer.getShort(); // sub_length includes the length and the sub_tag
                byte sub_type = buffer.get();

                if (sub_len >= 3 && buffer.remaining() >= sub_len - 3) {
                    byte[] data = new byte[sub_len - 3];
                    buffer.get(data, 0, sub_len - 3);

                    // Types 0 to 13 fit the seven slots, with each even/odd pair sharing a slot,
                    // and a later sub-field for the same slot overwrites the earlier one.
                    if (sub_type >= 0 && sub_type/2 < subFields.length)
                        subFields[sub_type/2] = data;
                     else {
                        try {
                            log.log(Level.WARNING,"Unsupported IPIC IS43 field number: " + sub_type + "=" + new String(data, "CP037"));
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                } else
                {
                    // A length below 3, or one longer than the remaining bytes, ends parsing and
                    // leaves any unfilled slots null.
                    log.log(Level.WARNING,"Invalid IPIC IS43 submessage length");
                    break;
                }

            }
        }
    }
}
