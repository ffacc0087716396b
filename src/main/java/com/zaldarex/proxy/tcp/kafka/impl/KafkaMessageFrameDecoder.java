package com.zaldarex.proxy.tcp.kafka.impl;

import com.zaldarex.proxy.tcp.Forwarding;
import com.zaldarex.proxy.tcp.impl.ConnectionDetails;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

/**
 * Decodes a Kafka Message Frame from the binary TCP stream. The protocol is straight forward: The first four bytes
 * represent the length of the frame, so once that value is read, we know how much more data we need to read before we
 * have a full frame. Responses to metadata and group coordinator requests are rewritten so that the broker addresses
 * they carry point at the proxy.
 * 
 * This decoder works in conjunction with the version-aware modifiers of the response package.
 */
public class KafkaMessageFrameDecoder extends FrameDecoder {
	
	private final static Logger log = LoggerFactory.getLogger(KafkaMessageFrameDecoder.class);
	/**
	 * Shared by every decoder instance and connection. Keys are "conversationID:correlationId", so
	 * a request seen on the inbound side can be matched with its response on the outbound side. An
	 * entry is removed when its response arrives or when the inbound channel closes.
	 */
	private final static Map<String, Short[]> kafkaTCPRequestMap = new ConcurrentHashMap<String, Short[]>();
	private final static short KAFKA_METADATA_REQUEST = 3;
	private final static short KAFKA_GROUP_COORDINATOR_REQUEST = 10;
	private String proxyHostName;
	private final Map<Integer, Integer> destinationToProxyportMap;
	
	/**
	 * The proxy host is taken from the last forwarding in the list. For duplicate destination
	 * ports the last bind port wins. An empty list leaves proxyHostName null.
	 */
	public KafkaMessageFrameDecoder (final List<Forwarding> listOfForwardings){
		this.destinationToProxyportMap = new HashMap<Integer, Integer>();
		for (Forwarding forwarding : listOfForwardings) {
			
			// TODO: Review if all the forwarding rules point to the same proxyHost!!
			this.proxyHostName = forwarding.getBindAddress().getHostName();
	
			this.destinationToProxyportMap.put(forwarding.getDestinationAddress().getPort(), forwarding.getBindAddress().getPort());
		}
	}
		

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {

		// Not enough data to work with?
		if (buf.readableBytes() < 4) {
			// Returning null leaves the buffer untouched, and FrameDecoder calls decode again once
			// more bytes arrive.
			return null;
		}
		// We need an initial frame of 4 bytes as that's the size field
		final int actualFrameLength = buf.getInt(buf.readerIndex()) + 4; //This will hold the length (int which is 4 bytes) + the message
		// A negative size field means the header is corrupt
		if (actualFrameLength < 4) {
			// A size field close to Integer.MAX_VALUE wraps negative when 4 is added and also ends
			// here. Example: a size field of 20 gives a 24-byte frame.
			throw new CorruptedFrameException("Invalid Frame size read from header: " + actualFrameLength);
		}
		if (buf.readableBytes() < actualFrameLength) {
			return null;
		}
		
		// So we have enough data and we know the size..

		int readerIndex = buf.readerIndex();
		ChannelBuffer frame = extractFrame(buf, readerIndex, actualFrameLength);
		// Consume the whole frame, size field included, so the next call starts at the following
		// frame's size field.
		buf.readerIndex(readerIndex + actualFrameLength);
		
		final ConnectionDetails cd = (ConnectionDetails)ctx.getPipeline().get("handler");

		// Direction comes from the ConnectionDetails registered as "handler" in the pipeline.
		// Inbound frames are treated as requests, all others as responses.
		frame = modifyFrameIfMetadataResponse(cd.getCorrelationID(),frame,cd.isInbound(),actualFrameLength);
		
		return  frame;
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// requests left unanswered (acks 0 produces, or a close before the response) go with the client connection
		final ConnectionDetails cd = (ConnectionDetails)ctx.getPipeline().get("handler");
		if (cd.isInbound()) {
			// Only the inbound side clears entries, because request keys are recorded from inbound
			// frames.
			kafkaTCPRequestMap.keySet().removeIf(key -> key.startsWith(cd.getCorrelationID() + ":"));
		}
		super.channelClosed(ctx, e);
	}
	
	private ChannelBuffer modifyFrameIfMetadataResponse(final String conversationID, final ChannelBuffer frame, final boolean isRequest, final int length) {
		ChannelBuffer destinationFrame = frame;
		try{
			if(isRequest) {
				// Request offsets count from the size field: apiKey at +4, apiVersion at +6,
				// correlationId at +8.
				final short apiKey = frame.getShort(frame.readerIndex() + 4);
				final short apiVersion = frame.getShort(frame.readerIndex()+ 6);
				final int correlationId = frame.getInt(frame.readerIndex() + 8);
				Short[] apiKeyAndVersionArray = {apiKey, apiVersion};
				// A repeated key replaces the earlier entry. The clash is logged and the newer
				// request is kept.
				final Short[] old = kafkaTCPRequestMap.put(conversationID + ":"  + correlationId, apiKeyAndVersionArray);
				if(old != null){
					log.log(Level.ERROR,"CorrelationId " + correlationId + " already mapped to apiKey of " + old[0]);
				} 
				if(log.isDebugEnabled()){  //can be expensive to construct this message string. 
					log.log(Level.DEBUG,String.format("--> %s Type=%s Size=%4d holding %2d entries.", conversationID, apiKey, length, kafkaTCPRequestMap.size()));
				}	
			} else {
				// In a response the correlationId follows the size field directly.
				final int correlationId = frame.getInt(frame.readerIndex() + 4);  // correlationID is always the 0+4 element.
				
				final Short[] apiKeyAndVersionArray = kafkaTCPRequestMap.remove(conversationID + ":"  + correlationId);
				
				if((apiKeyAndVersionArray != null) && (  apiKeyAndVersionArray[0] != null  && apiKeyAndVersionArray[1] != null) ){
					final Short respType = apiKeyAndVersionArray[0];
					final Short apiVersion = apiKeyAndVersionArray[1];
					if (log.isDebugEnabled()) {  //can be expensive to construct this message string. 
						log.log(Level.DEBUG,String.format("<-- %s Type=%s Size=%4d holding %2d entries.", conversationID, respType, length, kafkaTCPRequestMap.size()));
					}
					if (respType == KAFKA_METADATA_REQUEST) {
						destinationFrame = KafkaMetadataResponseModifierFactory.getKafkaMetadataResponseModifier(apiVersion).modifyMetadataResponseWithProxyAddress(frame,apiVersion,this.proxyHostName, this.destinationToProxyportMap);
					}
					
					if(respType == KAFKA_GROUP_COORDINATOR_REQUEST) {
						destinationFrame = KafkaGroupCoordinatorResponseModifierFactory.getKafkaGroupCoordinatorResponseModifier(apiVersion).modifyGroupCoordinatorResponseWithProxyAddress(frame, apiVersion, this.proxyHostName, this.destinationToProxyportMap);
					}
				} else {
					log.log(Level.ERROR,"Unable to find request type for " + conversationID + ":" + correlationId);
				}
			}
		} catch (Exception e){
			// Any failure forwards the original frame unmodified. This covers a frame too short
			// for its header and a broker port missing from the map.
			log.log(Level.ERROR,e,"Unable to extract message frame.");
			destinationFrame = frame;
		}
		return destinationFrame;
	}
}
