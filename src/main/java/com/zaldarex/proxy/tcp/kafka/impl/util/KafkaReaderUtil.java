package com.zaldarex.proxy.tcp.kafka.impl.util;

import org.apache.commons.lang3.tuple.Pair;
import org.jboss.netty.buffer.ChannelBuffer;

public class KafkaReaderUtil {


  /**
   * Read Unsigned Var integer
   * 
   * @param srcBuffer source buffer
   * @param indexOffset Index offset
   * @return Pair containing read var length integer and new index offset
   */
  public static Pair<Integer, Integer> readUnsignedVarInt(ChannelBuffer srcBuffer,
      int indexOffset) {
    // Seven bits per byte, lowest group first, and a set high bit means another byte follows.
    // Bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
    int value = 0;
    int i = 0;
    int b;
    while (((b = srcBuffer.getByte(srcBuffer.readerIndex() + (indexOffset++))) & 0x80) != 0) {
      value |= (b & 0x7f) << i;
      i += 7;
    }
    return Pair.of(value | (b << i), indexOffset);

  }

  /**
   * Write unsigned var integer into output channel buffer
   * 
   * @param value value to be written
   * @param destinationBuffer destination channel buffer
   */
  static public void writeUnsignedVarInt(int value, ChannelBuffer destinationBuffer) {
    // The unsigned shift makes negative values end after five bytes.
    while ((value & 0xffffff80) != 0L) {
      destinationBuffer.writeByte((byte) ((value & 0x7f) | 0x80));
      value >>>= 7;
    }
    destinationBuffer.writeByte((byte) (value & 0x7f));
  }



}
