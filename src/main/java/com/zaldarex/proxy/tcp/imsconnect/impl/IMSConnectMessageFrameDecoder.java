package com.zaldarex.proxy.tcp.imsconnect.impl;

import com.talnoro.ibm.ims.connect.msg.IMSMessage;
import com.zaldarex.proxy.tcp.impl.TCPProxyRegistrationFactoryImpl;
import com.zaldarex.vie.comms.proxy.util.ProxyRegistrationException;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.HashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Frame decoder to break IMS Connect messages into individual messages, taking the header into account.
 *
 */
public class IMSConnectMessageFrameDecoder extends FrameDecoder {

    private HashMap<String,Integer> IMSExitLengths = new HashMap<String,Integer>();
    private IMSConnectMessagePropertiesExtractor extractor = null;

    private static final Logger log = LoggerFactory.getLogger(TCPProxyRegistrationFactoryImpl.class.getName());

    /**
     * Constructor for IMSConnectMessageFrameDecoder
     * @param extractor IMS message properties extractor
     */
    public IMSConnectMessageFrameDecoder(IMSConnectMessagePropertiesExtractor extractor) {
	this.extractor = extractor;
	try {
	    // On failure the map stays empty, so every IRM ID falls back to the 4-or-2 byte default
	    // below.
	    this.IMSExitLengths = TCPProxyRegistrationFactoryImpl.getIMSExitLengths();
	} catch (ProxyRegistrationException e) {
	    e.printStackTrace();
	}
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {

	// A channel with a parent was accepted by a server socket, so it carries traffic from the
	// client toward IMS Connect.
	boolean isInput = channel.getParent() != null;

	extractor.setMessageDirection(isInput);

	// At least 4 bytes are needed before either length layout can be read.
	if (buf.readableBytes() < 4) {
	    return null;
	}

	// Mark the current buffer position before reading the length field, so the whole packet can be returned if needed.
	buf.markReaderIndex();
	// Overall length of the message
	int length = 0;
	// Number of bytes to read in for the length field
	Integer lenBytes = 0;

	// The IRM ID is recorded by the extractor from the previous type 2 input message and cleared
	// on each input message.
	String lastIRMID = extractor.getLastIRMId();
	// If no IRM ID was found in first message, assume 4 bytes wil be read

	if (lastIRMID == null) {
	    lenBytes = 4;
	}
	// If lastIRMID is in the recorded list of defined exits, use its recorded number of length bytes
	else if (IMSExitLengths.get(lastIRMID) != null) {
	    lenBytes = IMSExitLengths.get(lastIRMID);
	}
	// Otherwise, just read 2 bytes
	else {
	    lenBytes = 2;
	}

	// If we are connecting to IMS Connect from a client, we read LLZZ (unless an IRMID in the LLLL format has been identified)
	if ((!isInput) && (lenBytes != 4)) {

	    // Scan through the IMS payload segments to determine its actual length.

	    int segLen;
	    byte[] segment;

	    while (true) {
		if (buf.readableBytes() < 2) {
		    // the next segment length has not arrived yet
		    buf.resetReaderIndex();
		    return null;
		}

		// Get segment length
		segLen = buf.readShort();

		// The segment length includes the LL field itself, so it can never be less than 2
		if (segLen < 2) {
		    log.log(Level.ERROR, "Error processing segment length. Verify that %s is defined correctly in configuration file.", lastIRMID);
		    throw new CorruptedFrameException("Invalid IMS segment length: " + segLen);
		}

		if (buf.readableBytes() < segLen - 2) {
		    // if not all message bytes have arrived yet, return. There are more bytes to come still.
		    buf.resetReaderIndex();
		    return null;
		}
		else {
		    try {
			// Get current segment
			segment = buf.readBytes(segLen - 2).array();

			// keep track of overall message length
			length += segLen;

			// we got a full segment.

			// Test the identifier in the segment to see if we've reached the final message segment and have successfully read an entire IMS Message,
			// otherwise keep scanning.

			// If bytes 0 AND 7 of the identifier are an asterisk * denoting IMS transaction codes, we have the full payload.
			if (segment.length >= 10) {
			    byte[] idToTest = new byte[8];
			    // The identifier sits after the 2-byte ZZ field, so 10 data bytes are needed to
			    // read 8 identifier bytes.
			    System.arraycopy(segment, 2, idToTest, 0, 8);

			    if ((IMSMessage.isAsterisk(idToTest[0]) && IMSMessage.isAsterisk(idToTest[7]))) break;
			}
		    }
		    catch (Exception e) {
			log.log(Level.ERROR, "Error processing segment length. Verify that %s is defined correctly in configuration file.", lastIRMID);
			// if an exception is thrown here, the LL bytes were interpreted incorrectly, or are not correctly specified in the configuration
			throw e;
		    }
		}
	    }
	}
	else {
	    // Read the 4 byte length of the whole message
	    length = buf.readInt();

	    // The message length includes the LLLL field itself, so it can never be less than 4
	    if (length < 4) {
		throw new CorruptedFrameException("Invalid IMS message length: " + length);
	    }

	    // Example: LLLL of 100 needs 96 more readable bytes after the length field.
	    if (buf.readableBytes() < length - 4) {
		// if not all message bytes have arrived yet, return. There are more bytes to come still.
		buf.resetReaderIndex();
		return null;
	    }
	}

	// reset the readerindex. read the message into a new array with no offset. dispose of old one.
	buf.resetReaderIndex();

	// Set the new frame content to be the entire message. LL and ZZ included.
	return buf.readBytes(length);
    }
}
