package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Encapsulates a log request, forming a distinct representation of every log message request. When the
 * {@link com.ibm.zaldarex.logging.Logger#log(Level, String, Object...) log} method of the <tt>Logger</tt> is invoked, an instance
 * of <tt>LogEvent</tt> is created.
 * </p>
 */
public class LogEvent {
    /**
     * Orders events by timestamp, then logger name, then source id, then sequence hint, then
     * message.
     */
    public static final Comparator<LogEvent> LOG_EVENT_COMPARATOR = new LogEventComparator();
    private static final String UNKNOWN_SOURCE_ID = "UNKNOWN";

    private final String loggerName;
    private final Level level;
    private final String message;

    private Throwable throwable;
    private Map<String, String> contextData;
    private String traceData;
    private String sourceId;

    private long timestamp;
    private long rcvdTimestamp;
    private long remoteTimeOffset;
    private int sequenceHint;
    private static final class LogEventComparator implements
            Comparator<LogEvent> {
        @Override
        public int compare(LogEvent o1, LogEvent o2) {
            // Events with equal timestamps fall through to the later keys.
            int comparison = Long.valueOf(o1.getTimestamp()).compareTo(
                    o2.getTimestamp());
            if (comparison != 0) {
                return comparison;
            }
            // Null logger names sort before non-null ones.
            comparison = compareStrings(o1.getLoggerName(), o2.getLoggerName());
            if (comparison != 0) {
                return comparison;
            }
            String o1uid = o1.getSourceId();
            // Source ids are compared without case, and only when o1's id is non-null. If o1's id
            // is non-null and o2's is null, this throws NullPointerException. If o1's id is null,
            // the step is skipped and comparison stays 0.
            if (o1uid != null) {
                comparison = o1uid.compareToIgnoreCase(o2.getSourceId());
            }
            if (comparison != 0) {
                return comparison;
            }
            // The sequence hint breaks ties between events from one source that share a
            // millisecond timestamp.
            comparison = Integer.valueOf(o1.getSequenceHint()).compareTo(
                    o2.getSequenceHint());
            if (comparison != 0) {
                return comparison;
            }
            return compareStrings(o1.getMessage(), o2.getMessage());
        }

        private int compareStrings(String str1, String str2) {
            // The reference check covers two nulls and the same instance, so the null checks below
            // only see one null at most.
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

    /**
     * Initialises a new <tt>LogEvent</tt> instance. The <tt>Throwable</tt> is not initialised here and must be set via
     * the {@link #setThrowable(Throwable)} method.
     * 
     * @param loggerName
     *            the name of the logger identifying the logger instance
     * @param level
     *            the logging level
     * @param message
     *            the log message (must not be null)
     * @param contextData
     *            the map of contextual information for the log event
     * @param timestamp
     *            the timestamp at which the log event happened
     */
    public LogEvent(String loggerName, Level level, String message,
                    Map<String, String> contextData, long timestamp) {
        // The source id starts as "UNKNOWN" instead of null. setSourceId keeps this default for
        // empty input.
        this.sourceId = UNKNOWN_SOURCE_ID;
        this.throwable = null;
        this.loggerName = loggerName;
        this.level = level;
        this.message = message;
        this.contextData = contextData;
        this.timestamp = timestamp;
        this.rcvdTimestamp = 0;
        this.sequenceHint = 0;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public Map<String, String> getContextData() {
        // The map is created lazily so callers always get a mutable, non-null map, even when the
        // constructor was given null.
        if (contextData == null) {
            contextData = new HashMap<String, String>();
        }
        return contextData;
    }

    public Level getLevel() {
        return this.level;
    }

    public String getMessage() {
        return this.message;
    }

    public String getLoggerName() {
        return this.loggerName;
    }

    public String getTraceData() {
        // The stack trace text is built on first request and cached. A trace set explicitly, or
        // one already built, is not rebuilt even if the throwable changes later.
        if (this.traceData == null && this.throwable != null) {
            this.traceData = LoggingUtil.getStackTraceAsString(this.throwable);
        }
        return this.traceData;
    }

    public void setTraceData(String data) {
        this.traceData = data;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(String sourceId) {
        // An empty or null id falls back to "UNKNOWN", so getSourceId does not return an empty id
        // through this setter.
        this.sourceId = LoggingUtil.defaultIfEmpty(sourceId, UNKNOWN_SOURCE_ID);
    }

    /**
     * Returns a String representation of this LogEvent based on loggerName, level and message.
     * 
     * @return String description of log event
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.loggerName);
        sb.append(":");
        sb.append(this.level);
        sb.append(":");
        sb.append(this.message);
        return sb.toString();
    }

    /**
     * Return the timestamp of when the log event was created. This can be used to establish an ordering of log events
     * on a host.
     * 
     * @return the timestamp
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the date/time stamp when the log was received
     * 
     * @return The timestamp when the log was received
     */
    public long getReceivedTimestamp() {
        return this.rcvdTimestamp;
    }

    /**
     * Sets the date/time stamp when the log was received
     *
     * @param timestamp
     *            The timestamp at which the log was received
     */
    public void setReceivedTimestamp(long timestamp) {
        this.rcvdTimestamp = timestamp;
    }

    /**
     * Returns approximate clock differential to the originating JVM in milliseconds
     * 
     * @return approximate offset to alter the local time stamp by to estimate the
     *         clock time on the originating JVM
     */
    public long getRemoteTimeOffsetMillis() {
        return this.remoteTimeOffset;
    }

    /**
     * Sets an approximate offset to apply to the local system time to obtain approximately the same time on the
     * originating JVM
     * 
     * @param offsetInMillis
     *            Offset in milliseconds (+ve or -ve)
     */
    public void setRemoteTimeOffsetMillis(long offsetInMillis) {
        this.remoteTimeOffset = offsetInMillis;
    }

    /**
     * @return the sequenceHint
     */
    public int getSequenceHint() {
        return this.sequenceHint;
    }

    /**
     * @param sequenceHint
     *            the sequenceHint to set
     */
    public void setSequenceHint(int sequenceHint) {
        this.sequenceHint = sequenceHint;
    }



    public boolean matches(List<String> levels, List<String> sources) {

        // A null or empty list means no filter on that field. Levels are matched by exact enum
        // name, so "error" does not match ERROR.
        if (levels != null && !levels.isEmpty() && !levels.contains(getLevel().name())) {
            return false;
        }

        // Source ids are matched with case, unlike the comparator, which ignores case.
        if (sources != null && !sources.isEmpty() && !sources.contains(getSourceId())) {
            return false;
        }

        return true;

    }
}
