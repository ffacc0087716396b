/*
 * Converts in both directions between the logging library's LogEvent objects and the generated
 * LogEventMessages protobuf types. createMessageSet and createMessage build outgoing messages.
 * parseMessageSet and parseMessage rebuild events, stamping each with the local receipt time and
 * an offset between the sender's transmit time and that receipt time. Levels are mapped by hand,
 * with DEBUG as the fallback in both directions.
 */
package com.ibm.zaldarex.logging.net.protobuf;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.impl.LogEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogEventMessageFactory {
    
    public static LogEventMessages.LogEventSet createMessageSet(List<LogEvent> events) {
        LogEventMessages.LogEventSet.Builder outputBuilder = LogEventMessages.LogEventSet.newBuilder();
        
        // The count is the full list size with nulls included, so it can exceed the number of
        // events actually added below.
        outputBuilder.setCount(events.size());
        
        for (LogEvent next : events) {
            // Building stops at the first null element, and later non-null events are dropped too;
            // for example, [a, null, b] yields one event with a count of 3.
            if(next == null){
                break;
            }
            outputBuilder.addEvents(createMessage(next));
        }
        
        return outputBuilder.build();
    }
    
    public static List<LogEvent> parseMessageSet(LogEventMessages.LogEventSet inputMessage, long receiptSystemTime) {
        List<LogEvent> outputEvents = new ArrayList<LogEvent>();
        
        long transmissionSystemTime = inputMessage.getTransmitTimestamp();
        // One offset is computed for the whole set and applied to every event parsed from it.
        long remoteSystemTimeOffset = calculateRemoteSystemTimeOffset(transmissionSystemTime, receiptSystemTime);
        
        int eventsCount = inputMessage.getEventsCount();
        for (int i = 0; i < eventsCount; i++) {
            outputEvents.add(parseMessage(inputMessage.getEvents(i), receiptSystemTime, remoteSystemTimeOffset));
        }
        
        return outputEvents;
    }
    
    public static LogEventMessages.LogEvent createMessage(LogEvent inputEvent) {
        LogEventMessages.LogEvent.Builder outputBuilder = LogEventMessages.LogEvent.newBuilder();
        
        outputBuilder.setMessage(inputEvent.getMessage());
        
        outputBuilder.setLoggerName(inputEvent.getLoggerName());
        outputBuilder.setLevel(convertGHLevelToProtobufLevel(inputEvent.getLevel()));
        outputBuilder.setTimeStamp(inputEvent.getTimestamp());
        outputBuilder.setSequenceHint(inputEvent.getSequenceHint());
        // A null or empty trace is left unset in the message rather than written.
        String inputTrace = inputEvent.getTraceData();
        if (inputTrace != null && !"".equals(inputTrace)) {
            outputBuilder.setTrace(inputTrace);
        }
        outputBuilder.setSourceUUID(inputEvent.getSourceId());
        
        Map<String,String> contextData = inputEvent.getContextData();
        // Each map entry becomes one ContextData key/value pair added to the message's repeated
        // context list.
        for (String next : contextData.keySet()) {
            LogEventMessages.LogEvent.ContextData.Builder contextBuilder = LogEventMessages.LogEvent.ContextData.newBuilder();
            contextBuilder.setKey(next);
            contextBuilder.setValue(contextData.get(next));
            outputBuilder.addContext(contextBuilder.build());
        }
        
                    
        return outputBuilder.build();
    }
    
    public static LogEvent parseMessage(LogEventMessages.LogEvent inputMessage, long receiptSystemTime, long remoteTimeOffsetMillis) {
        Level level = convertProtobufLevelToGHLevel(inputMessage.getLevel());
        String message = inputMessage.getMessage();
        String loggerName = inputMessage.getLoggerName();
        long timestamp = inputMessage.getTimeStamp();
        int sequenceHint = inputMessage.getSequenceHint();
        String sourceId = inputMessage.getSourceUUID();
        Map<String,String> contextData = new HashMap<>();
        List<LogEventMessages.LogEvent.ContextData> contextList = inputMessage.getContextList();
        for (LogEventMessages.LogEvent.ContextData next : contextList) {
            // If a key repeats in the message, the later entry overwrites the earlier one in the
            // map.
            contextData.put(next.getKey(), next.getValue());
        }
        
        LogEvent logEvent = new LogEvent(loggerName, level, message, contextData, timestamp);
        
        logEvent.setSequenceHint(sequenceHint);
        logEvent.setSourceId(sourceId);
        
        logEvent.setReceivedTimestamp(receiptSystemTime);
        
        // An empty trace string counts as no trace, which matches createMessage never writing an
        // empty one.
        String traceData = inputMessage.getTrace();
        if (traceData != null && !"".equals(traceData)) {
            logEvent.setTraceData(traceData);
        }
        
        // A zero offset leaves the event's remote offset unset, and a missing transmit or receipt
        // time also produces zero.
        if (remoteTimeOffsetMillis != 0) {
            logEvent.setRemoteTimeOffsetMillis(remoteTimeOffsetMillis);
        }
        
        return logEvent;
    }
    
    private static LogEventMessages.LogEvent.Level convertGHLevelToProtobufLevel(Level in) {
        // Any Level constant other than these five is sent as DEBUG, and a null level throws
        // NullPointerException from the switch.
        switch (in) {
            case TRACE:
                return LogEventMessages.LogEvent.Level.TRACE;
            case DEBUG:
                return LogEventMessages.LogEvent.Level.DEBUG;
            case INFO:
                return LogEventMessages.LogEvent.Level.INFO;
            case WARNING:
                return LogEventMessages.LogEvent.Level.WARNING;
            case ERROR:
                return LogEventMessages.LogEvent.Level.ERROR;
            default:
                return LogEventMessages.LogEvent.Level.DEBUG;
        }
    }
   
    
    private static Level convertProtobufLevelToGHLevel(LogEventMessages.LogEvent.Level in) {
        // Starts at DEBUG, so any protobuf level not matched below is read back as DEBUG.
        Level output = Level.DEBUG;
        if(in == LogEventMessages.LogEvent.Level.TRACE) {
            output = Level.TRACE;
        }
        if(in == LogEventMessages.LogEvent.Level.DEBUG) {
            output = Level.DEBUG;
        }
        if(in == LogEventMessages.LogEvent.Level.INFO) {
            output = Level.INFO;
        }
        if(in == LogEventMessages.LogEvent.Level.WARNING) {
            output = Level.WARNING;
        }
        if(in == LogEventMessages.LogEvent.Level.ERROR) {
            output = Level.ERROR;
        }
        
        return output;
    }
    
    
    
    
    /**
     * Subtracts the local receipt time from the sender's transmit time; for example, transmit
     * 10500 and receipt 10000 give 500. A zero or negative time on either side gives 0.
     */
    private static long calculateRemoteSystemTimeOffset(long transmissionSystemTime,
            long receiptSystemTime) {
        long remoteTimeOffset = 0;
        if (receiptSystemTime > 0 && transmissionSystemTime > 0) {
            remoteTimeOffset = transmissionSystemTime - receiptSystemTime;
        }
        return remoteTimeOffset;
    }
    
}
