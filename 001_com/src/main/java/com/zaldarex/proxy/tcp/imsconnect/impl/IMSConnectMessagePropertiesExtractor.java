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
	@Override
	public MessageProperties extractProperties(final ChannelBuffer buffer, final Boolean direction, final ConnectionProperties connectionProperties) throws Exception {
		MessageProperties mp = null;
		if(direction){
		AbstractIMSInputMessage im = null;

		ByteBuffer bBuffer = buffer.toByteBuffer();
		final int messageType = IMSMessage.getIMSMessageType(true, bBuffer);
			
		switch(messageType){
		case 0:
			im = new IMSType1InputMessage(bBuffer);
			break;
		case 1:
			im = new IMSType2InputMessage(bBuffer);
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

	private MessageProperties emptyMessageProperties() {
		final Map<String, String> emptyMap = Collections.emptyMap();
		return new MessageProperties(emptyMap);
	}

}
