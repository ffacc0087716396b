/*
 * Converts between the logging library's LogEvent objects and the generated protobuf messages.
 * createMessageSet and createMessage build the outgoing set that HttpLoggingClient writes.
 * parseMessageSet and parseMessage rebuild events from a received set. Each rebuilt event carries
 * the receipt time and a clock offset, which is computed once per set from the sender's transmit
 * timestamp. Levels map one to one in both directions, with DEBUG as the fallback.
 */
package com.ibm.zaldarex.logging.net.protobuf;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.impl.LogEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages the serialization and deserialization of the protobuf event set messages and translates into
 * internal formats.
 *
 */

public class LogEventMessageFactory {


    /**
     * Events stop at the first null (the list may be padded with nulls), so entries after it are
     * dropped; the count field is the number of events actually added.
     */
    public static LogEventMessages.LogEventSet createMessageSet(List<LogEvent> events) {
      LogEventMessages.LogEventSet.Builder outputBuilder = LogEventMessages.LogEventSet.newBuilder();

      for (LogEvent next : events) {
        if (next == null) {
          // For example, [a, b, null, c] produces a set holding only a and b.
          break;
        }
        outputBuilder.addEvents(LogEventMessageFactory.createMessage(next));

      }
      outputBuilder.setCount(outputBuilder.getEventsCount());
      return outputBuilder.build();
    }

    public static List<LogEvent> parseMessageSet(LogEventMessages.LogEventSet inputMessage, long receiptSystemTime) {
      List<LogEvent> outputEvents = new ArrayList<>();
      long transmissionSystemTime = inputMessage.getTransmitTimestamp();
      // The offset is computed once, and every event in the set shares it.
      long remoteSystemTimeOffset = calculateRemoteSystemTimeOffset(transmissionSystemTime, receiptSystemTime);
      int eventsCount = inputMessage.getEventsCount();
      // Events are rebuilt in message order, so the returned list keeps the sender's ordering.
      for (int i = 0; i < eventsCount; ++i) {
        outputEvents.add( LogEventMessageFactory.parseMessage(inputMessage.getEvents(i), receiptSystemTime, remoteSystemTimeOffset));
      }

      return outputEvents;
    }

    public static LogEventMessages.LogEvent createMessage(LogEvent inputEvent) {
      LogEventMessages.LogEvent.Builder outputBuilder = LogEventMessages.LogEvent.newBuilder();
      // Generated protobuf setters throw NullPointerException on null, so the event must have a
      // message, logger name and source id.
      outputBuilder.setMessage(inputEvent.getMessage());
      outputBuilder.setLoggerName(inputEvent.getLoggerName());
      outputBuilder.setLevel(convertGHLevelToProtobufLevel(inputEvent.getLevel()));
      outputBuilder.setTimeStamp(inputEvent.getTimestamp());
      outputBuilder.setSequenceHint(inputEvent.getSequenceHint());

      String inputTrace = inputEvent.getTraceData();
      // The trace field is set only for non-empty trace data and is otherwise left unset.
      if (inputTrace != null && ! "".equals(inputTrace)) {
        outputBuilder.setTrace(inputTrace);
      }
      outputBuilder.setSourceUUID(inputEvent.getSourceId());

      Map<String, String> contextData = inputEvent.getContextData();
      // Each map entry becomes one key/value ContextData entry; a null value would make the setter
      // throw.
      for (String next : contextData.keySet()) {
        LogEventMessages.LogEvent.ContextData.Builder contextBuilder = LogEventMessages.LogEvent.ContextData.newBuilder();
        contextBuilder.setKey(next);
        contextBuilder.setValue(contextData.get(next));

        // Add the context info to the main LogEvent message
        outputBuilder.addContext(contextBuilder.build());
      }

      return outputBuilder.build();
    }

    public static LogEvent parseMessage(LogEventMessages.LogEvent inputMessage, long receiptSystemTime, long remoteTimeOffsetMillis) {


      // Any level not among the five known ones decodes as DEBUG.
      Level level = convertProtobufLevelToGHLevel(inputMessage.getLevel());
      String message = inputMessage.getMessage();
      String loggerName = inputMessage.getLoggerName();
      long timestamp = inputMessage.getTimeStamp();
      int sequenceHint = inputMessage.getSequenceHint();
      String sourceId = inputMessage.getSourceUUID();


      Map<String, String> contextData = new HashMap<>();
      List<LogEventMessages.LogEvent.ContextData> contextList = inputMessage.getContextList();
      for (LogEventMessages.LogEvent.ContextData next : contextList) {
        // If a key repeats, the later entry's value overwrites the earlier one.
        contextData.put(next.getKey(),next.getValue());
      }


      LogEvent logEvent = new LogEvent(loggerName, level ,message, contextData, timestamp );
      logEvent.setSequenceHint(sequenceHint);
      logEvent.setSourceId(sourceId);
      logEvent.setReceivedTimestamp(receiptSystemTime);

      // Generated string getters return "" rather than null for an unset field, so the empty check
      // keeps the event's trace unset.
      String traceData = inputMessage.getTrace();
      if (traceData != null && ! "".equals(traceData)) {
        logEvent.setTraceData(traceData);
      }

      // A zero offset leaves the event's offset untouched; this happens when a timestamp was
      // missing or the two times were equal.
      if (remoteTimeOffsetMillis != 0) {
        logEvent.setRemoteTimeOffsetMillis(remoteTimeOffsetMillis);
      }
      return logEvent;
    }

    private static Level convertProtobufLevelToGHLevel(LogEventMessages.LogEvent.Level in) {
      // Starting at DEBUG makes null or any unmatched value fall through to DEBUG.
      Level output = Level.DEBUG;
      if (in == LogEventMessages.LogEvent.Level.TRACE) {
         output = Level.TRACE;
      }
      if (in == LogEventMessages.LogEvent.Level.DEBUG) {
        output = Level.DEBUG;
      }
      if (in == LogEventMessages.LogEvent.Level.INFO) {
        output = Level.INFO;
      }
      if (in == LogEventMessages.LogEvent.Level.WARNING) {
        output = Level.WARNING;
      }

      if (in == LogEventMessages.LogEvent.Level.ERROR) {
        output = Level.ERROR;
      }

      return output;
    }

    private static LogEventMessages.LogEvent.Level convertGHLevelToProtobufLevel(Level in) {

      // A switch on a null Level throws NullPointerException; default covers any other constant.
      switch (in) {
        case ERROR:
          return LogEventMessages.LogEvent.Level.ERROR;
        case WARNING:
          return LogEventMessages.LogEvent.Level.WARNING;
        case INFO:
          return LogEventMessages.LogEvent.Level.INFO;
        case DEBUG:
          return LogEventMessages.LogEvent.Level.DEBUG;
        case TRACE:
          return LogEventMessages.LogEvent.Level.TRACE;
        default:
          return LogEventMessages.LogEvent.Level.DEBUG;
      }

    }

  private static long calculateRemoteSystemTimeOffset(long transmissionSystemTime, long receiptSystemTime) {
      long remoteTimeOffset = 0;
      // The offset is transmit minus receipt. For example, transmit 10500 and receipt 10000 give
      // +500, and a zero or negative time on either side gives 0.
      if (receiptSystemTime > 0 && transmissionSystemTime > 0) {
        remoteTimeOffset = transmissionSystemTime - receiptSystemTime;
      }
      return remoteTimeOffset;
    }
  }
