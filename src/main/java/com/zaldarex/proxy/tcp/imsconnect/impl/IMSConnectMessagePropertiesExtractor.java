package com.zaldarex.proxy.tcp.imsconnect.impl;

import com.talnoro.ibm.ims.connect.msg.AbstractIMSInputMessage;
import com.talnoro.ibm.ims.connect.msg.IMSMessage;
import com.talnoro.ibm.ims.connect.msg.IMSType1InputMessage;
import com.talnoro.ibm.ims.connect.msg.IMSType2InputMessage;
import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

public class IMSConnectMessagePropertiesExtractor implements PropertiesExtractor {

	/**
	 * The IRM ID of the last type 2 input message, which tells the frame decoder how the reply is
	 * framed; cleared by every input message.
	 */
	private volatile String lastIRMId = null;

	@Override
	public MessageProperties extractProperties(final ChannelBuffer buffer, final Boolean direction, final ConnectionProperties connectionProperties) throws Exception {
		MessageProperties mp = null;
		if(direction){
		AbstractIMSInputMessage im = null;

		ByteBuffer bBuffer = buffer.toByteBuffer();
		lastIRMId = null;
		final int messageType = IMSMessage.getIMSMessageType(true, bBuffer, null);
			
		switch(messageType){
		case IMSMessage.IMS_TYPE1_INPUT_MESSAGE:
			im = new IMSType1InputMessage(bBuffer, null);
			break;
		case IMSMessage.IMS_TYPE2_INPUT_MESSAGE:
			im = new IMSType2InputMessage(bBuffer, null);
			lastIRMId = im.getIdAsString();
			break;
		}
		if(im != null){
			final Map<String, String> properties = im.toProperties();
			mp = new MessageProperties(properties);
			connectionProperties.setAllProperties(properties);			
		}
		}
		else {
			mp = emptyMessageProperties();
		}
		return mp;
	}

	/**
	 * Called by the frame decoder before framing a message in the given direction. The IRM ID is
	 * kept until a whole input message has been read, since a reply can be framed while the next
	 * input message is still arriving; so nothing changes here.
	 */
	public void setMessageDirection(boolean isInput) {
	}

	public String getLastIRMId() {
		return lastIRMId;
	}

	private MessageProperties emptyMessageProperties() {
		final Map<String, String> emptyMap = Collections.emptyMap();
		return new MessageProperties(emptyMap);
	}

}
