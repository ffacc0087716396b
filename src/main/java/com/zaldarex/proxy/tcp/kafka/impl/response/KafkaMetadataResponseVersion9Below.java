package com.zaldarex.proxy.tcp.kafka.impl.response;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Rewrites a Kafka metadata response (versions up to 9) so each broker entry points at the proxy
 * host and its mapped proxy port. Everything after the broker array is copied unchanged.
 */
public class KafkaMetadataResponseVersion9Below implements KafkaMetadataResponseModifier {

  private final static Logger log =
      LoggerFactory.getLogger(KafkaMetadataResponseVersion9Below.class);

  // smallest broker entry: nodeID (4), host length (2), port (4), rack length (2)
  private final static int MIN_BROKER_ENTRY_LENGTH = 12;

  /**
   * Length prefixes come from the frame itself, so negative or oversized values are rejected
   * before they size an array or move the offset.
   */
  private static void checkLength(String field, int length, int available) {
    if (length < 0 || length > available) {
      throw new IndexOutOfBoundsException(
          field + " " + length + " does not fit in remaining frame bytes " + available);
    }
  }

  /**
   * Reads use absolute offsets from readerIndex, so srcBuffer's indices stay unchanged. Every
   * broker port must be a key in destinationToProxyportMap.
   */
  public ChannelBuffer modifyMetadataResponseWithProxyAddress(ChannelBuffer srcBuffer,
      Short apiVersion, String proxyHostName,
      Map<Integer, Integer> destinationToProxyportMap) {

    // get response size
    int messageSize = srcBuffer.getInt(srcBuffer.readerIndex());
    // The size prefix excludes its own 4 bytes, so it must fit in what follows it.
    checkLength("messageSize", messageSize, srcBuffer.readableBytes() - 4);
    int indexOffset = 4;
    int oldFramelength = messageSize + indexOffset;

    // Correlation
    int correlationID = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
    indexOffset = indexOffset + 4;

    // check throttle time
    int throttle_time_ms = -1;
    // Throttle time is only present from version 3 on.
    if (apiVersion > 2) {
      throttle_time_ms = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
      indexOffset = indexOffset + 4;

    }

    // now read from old Kafka frame
    int brokerArrayLength = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
    indexOffset = indexOffset + 4;
    log.log(Level.DEBUG, "brokerArrayLength = " + brokerArrayLength);
    // Each broker entry takes at least 12 bytes, so 100 remaining bytes allow at most 8 brokers.
    // This bounds the list before any entry is read.
    if (brokerArrayLength > (oldFramelength - indexOffset) / MIN_BROKER_ENTRY_LENGTH) {
      throw new IndexOutOfBoundsException("brokerArrayLength " + brokerArrayLength
          + " does not fit in remaining frame bytes " + (oldFramelength - indexOffset));
    }
    byte[] hostBytes = proxyHostName.getBytes(StandardCharsets.UTF_8);
    // the new frame size starts from the old one and is adjusted per broker host below
    int newFrameLength = oldFramelength;

    // broker array processing, read through all to get information to write out again
    List<HashMap<String, Object>> brokerList = new ArrayList<>();
    for (int brokerNumber = 1; brokerNumber <= brokerArrayLength; brokerNumber++) {
      HashMap<String, Object> brokerDetails = new HashMap<>();
      brokerList.add(brokerDetails);
      int nodeID = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
      brokerDetails.put("nodeID", nodeID);
      indexOffset = indexOffset + 4;
      log.log(Level.DEBUG, "nodeID = " + nodeID);
      short hostLength = srcBuffer.getShort(srcBuffer.readerIndex() + indexOffset);
      indexOffset = indexOffset + 2; // this includes the 2 bytes for string length
      checkLength("hostLength", hostLength, oldFramelength - indexOffset);
      // With a 17-byte broker host and a 9-byte proxy host, the frame shrinks by 8 bytes per
      // broker.
      indexOffset = indexOffset + hostLength;
      // record new frame length, allowing for host length difference
      newFrameLength = newFrameLength - hostLength + hostBytes.length;
      log.log(Level.DEBUG, "hostLength = " + hostLength);
      // will write new broker host name later
      int port = srcBuffer.getInt(srcBuffer.readerIndex() + indexOffset);
      brokerDetails.put("port", port);
      indexOffset = indexOffset + 4;
      // rack: from version 1 on
      if (apiVersion > 0) {
        short rackLength = srcBuffer.getShort(srcBuffer.readerIndex() + indexOffset);
        brokerDetails.put("rackLength", rackLength);
        indexOffset = indexOffset + 2;
        // A rack length of -1 is a null rack with no bytes after it, and it is written back as -1.
        if (rackLength != -1) {
          checkLength("rackLength", rackLength, oldFramelength - indexOffset);
          byte[] rackBytes = new byte[rackLength];
          srcBuffer.getBytes(srcBuffer.readerIndex() + indexOffset, rackBytes, 0, rackLength);
          brokerDetails.put("rackBytes", rackBytes);
          indexOffset = indexOffset + rackLength;

        }
      }

    }
    // now indexOffset should be at the index for remainder of existing frame, we copy from
    // here.
    ChannelBuffer destinationBuffer = srcBuffer.factory().getBuffer(newFrameLength);
    // now write out the existing array of values and the modified values for the brokers
    destinationBuffer.writeInt(newFrameLength - 4);
    destinationBuffer.writeInt(correlationID);
    if (apiVersion > 2) {
      destinationBuffer.writeInt(throttle_time_ms);
    }
    destinationBuffer.writeInt(brokerArrayLength);
    // we just modify the host name to our proxy, and also modify the Port to our port so
    // we can do the correct routing later.
    for (HashMap<String, Object> brokerDetails : brokerList) {
      // nodeID
      int nodeId = (int) brokerDetails.get("nodeID");
      destinationBuffer.writeInt(nodeId);
      // host
      // can write the proxy host details now, we already have the broker mapping
      destinationBuffer.writeShort((short) hostBytes.length);
      destinationBuffer.writeBytes(hostBytes);
      // port
      int brokerPort = (int) brokerDetails.get("port");
      // Brokers are matched by their original port, not their node ID.
      int proxyPort = destinationToProxyportMap.get(brokerPort).intValue();
      destinationBuffer.writeInt(proxyPort);
      // rack
      if (apiVersion > 0) {
        short rackLength = (short) brokerDetails.get("rackLength");
        destinationBuffer.writeShort(rackLength);
        // may be -1
        if (rackLength != -1) {
          byte[] rackBytes = (byte[]) brokerDetails.get("rackBytes");
          destinationBuffer.writeBytes(rackBytes);
        }
      }

    }



    // write out what has been processed to the out frame including the remaining copied part
    destinationBuffer.writeBytes(srcBuffer, srcBuffer.readerIndex() + indexOffset,
        oldFramelength - indexOffset);
    return destinationBuffer;



  }


}
