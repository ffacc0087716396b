package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.util.LoggingUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of a log event - these will be passed to the appenders
 * 
 */
public class LogEvent {

  private static final String UNKNOWN_SOURCE_ID = "UNKNOWN";

  private final Level level;
  private final String message;
  private final String loggerName;
  private Map<String, String> contextData;
  private long timestamp;
  private long rcvdTimestamp;// local clock system timestamp for when the event was received (if it was from a remote
                             // source)
  private long remoteTimeOffset;// offset between remote time of the log entry, and the local time.
  private int sequenceHint;
  private String sourceId = UNKNOWN_SOURCE_ID;
  /**
   * Orders events by timestamp, then logger name, source id ignoring case, sequence hint and
   * finally message, so equal timestamps still sort deterministically.
   */
  public static final Comparator<LogEvent> LOG_EVENT_COMPARATOR = new LogEventComparator();

  private Throwable throwable;
  private String traceData; // A string representation of the trace data

  /**
   * The context map is kept as given, not copied; a null map is replaced lazily by getContextData.
   */
  public LogEvent(String loggerName, Level level, String message, Map<String, String> contextData, long timestamp) {
    throwable = null;
    this.loggerName = loggerName;
    this.level = level;
    this.message = message;
    this.contextData = contextData;
    this.timestamp = timestamp;
    this.rcvdTimestamp = 0L;
    this.sequenceHint = 0;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  /**
   * Creates the map on first access, so callers always get a non-null map they can add to.
   */
  public Map<String, String> getContextData() {
    if (contextData == null) {
      contextData = new HashMap<String, String>();
    }
    return contextData;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  public String getLoggerName() {
    return loggerName;
  }

  /**
   * Renders the throwable's stack trace once and caches it; a trace set explicitly is returned
   * even without a throwable.
   */
  public String getTraceData() {
    if ((traceData == null) && (throwable != null)) {
      traceData = LoggingUtil.getStackTraceAsString(throwable);
    }
    return traceData;
  }

  public void setTraceData(String traceData) {
    this.traceData = traceData;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    // A null or empty source id is stored as "UNKNOWN", so the comparator and matches never see an
    // empty id.
    this.sourceId = LoggingUtil.defaultIfEmpty(sourceId, UNKNOWN_SOURCE_ID);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(loggerName);
    sb.append(":");
    sb.append(level);
    sb.append(":");
    sb.append(message);
    return sb.toString();
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getReceivedTimestamp() {
    return rcvdTimestamp;
  }

  public void setReceivedTimestamp(long rcvdTimestamp) {
    this.rcvdTimestamp = rcvdTimestamp;
  }

  public long getRemoteTimeOffsetMillis() {
    return remoteTimeOffset;
  }

  public void setRemoteTimeOffsetMillis(long remoteTimeOffsetMillis) {
    remoteTimeOffset = remoteTimeOffsetMillis;
  }

  public int getSequenceHint() {
    return sequenceHint;
  }

  public void setSequenceHint(int sequenceHint) {
    this.sequenceHint = sequenceHint;
  }

  /**
   * A null or empty filter list matches everything; otherwise the level name and the source id
   * must appear exactly as listed.
   */
  public boolean matches(List<String> levels, List<String> sourceIds) {
    return ((levels == null) || levels.isEmpty() || levels.contains(getLevel().name())) &&
        ((sourceIds == null) || sourceIds.isEmpty() || sourceIds.contains(getSourceId()));
  }

  private static final class LogEventComparator implements Comparator<LogEvent> {

    public LogEventComparator() {
    }

    public int compare(LogEvent o1, LogEvent o2) {
      int comparison = Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
      if (comparison != 0) {
        // If the timestamp is different, then the logs can be ordered correctly by the timestamp.
        return comparison;
      }
      // If the timestamps are the same, compare logger name
      comparison = compareStrings(o1.getLoggerName(), o2.getLoggerName());
      if (comparison != 0) {
        // If the logger names differ, order by logger name.
        return comparison;
      }
      // If logger name is the same, compare source id
      String o1uid = o1.getSourceId();
      // Source ids compare case-insensitively, so ids differing only in case fall through to the
      // sequence hint.
      if (o1uid != null) {
        comparison = o1uid.compareToIgnoreCase(o2.getSourceId());
      }
      if (comparison != 0) {
        // If the source ids differ, order by source id.
        return comparison;
      }
      // If the source ids are the same, then use the sequence hint.
      comparison = Integer.valueOf(o1.getSequenceHint()).compareTo(o2.getSequenceHint());
      if (comparison != 0) {
        // If the sequence hints are different, then use that.
        return comparison;
      }
      // If the sequence hints are the same, compare by message to be deterministic
      return compareStrings(o1.getMessage(), o2.getMessage());
    }

    /**
     * Null sorts before any non-null string; two nulls or the same reference compare equal.
     */
    private int compareStrings(String str1, String str2) {
      if (str1 == str2) {
        return 0;
      }
      if (str1 == null) {
        return -1;
      }
      if (str2 == null) {
        return 1;
      }
      return str1.compareTo(str2);
    }
  }

}
