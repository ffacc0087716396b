/*
 * Base for server loggers: every debug, info, warn, error and log overload funnels into
 * guardedLog, which drops events below the current level, adds the thread's activity id from
 * ActivityContext to the context properties, truncates the message (with any stack trace) and each
 * property value to MAX_MESSAGE_LENGTH, and then hands the result to the subclass's
 * logImplementation. Level and source id are state guarded by the instance monitor, so they can be
 * changed while other threads log.
 */
package com.zaldarex.vie.comms.logger.util;

import com.zaldarex.vie.comms.logger.Logger;
import com.zaldarex.vie.comms.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractServerLogger implements ServerLogger {
	private Logger.LogEvent.Level logLevel;
	private String sourceId;

	protected AbstractServerLogger(String logLevel) {
		// The string level goes through Utils.defaultIfNotEnumValue with DEFAULT_LOG_LEVEL as the
		// fallback.
		this(Utils.defaultIfNotEnumValue(logLevel, DEFAULT_LOG_LEVEL));
	}

	protected AbstractServerLogger(Logger.LogEvent.Level logLevel) {
		this.logLevel = logLevel;
	}

	public final synchronized void setLevel(Logger.LogEvent.Level level) {
		this.logLevel = level;
	}

	public synchronized boolean isLoggable(Logger.LogEvent.Level level) {
		// Passes when the event's number is at least the threshold's, so raising the threshold
		// silences lower-numbered levels. A null level throws here.
		if (level.getNumber() >= logLevel.getNumber()) {
			return true;
		}
		return false;
	}

	public synchronized void setSourceId(String id) {
		this.sourceId = id;
		// This debug call re-enters isLoggable on the same monitor, which works because Java
		// monitors are reentrant.
		debug("Received registration id from server");
	}

	protected synchronized String getSourceId() {
		return sourceId;
	}

	@Override
	public final void debug(String message) {
		debug(message, null);
	}

	@Override
	public final void debug(String message, Map<String, String> contextProperties) {
		guardedLog(Logger.LogEvent.Level.DEBUG, message, contextProperties, null);
	}

	@Override
	public final void info(String message) {
		info(message, null);
	}

	@Override
	public final void info(String message, Map<String, String> contextProperties) {
		guardedLog(Logger.LogEvent.Level.INFO, message, contextProperties, null);
	}

	@Override
	public final void warn(String message) {
		warn(message, null);
	}

	@Override
	public final void warn(String message, Map<String, String> contextProperties) {
		guardedLog(Logger.LogEvent.Level.WARN, message, contextProperties, null);
	}

	@Override
	public final void error(String message) {
		error(message, null);
	}

	@Override
	public final void error(String message, Map<String, String> contextProperties) {
		guardedLog(Logger.LogEvent.Level.ERROR, message, contextProperties, null);
	}

	@Override
	public final void log(Logger.LogEvent.Level level, String message) {
		log(level, message, null);
	}

	@Override
	public final void log(Logger.LogEvent.Level level, String message, Map<String, String> contextProperties) {
		guardedLog(level, message, contextProperties, null);
	}

	@Override
	public void log(Logger.LogEvent.Level level, String message, Map<String, String> contextProperties, Throwable thrown) {
		guardedLog(level, message, contextProperties, thrown);
	}

	private void guardedLog(Logger.LogEvent.Level level, String message, Map<String, String> contextProperties, Throwable thrown) {
		if (isLoggable(level)) {
			// Attach the current activity id unless the caller already supplied one
			String activityId = ActivityContext.get();
			if (activityId != null) {
				if (contextProperties == null) {
					contextProperties = Collections.singletonMap("Activity Id", activityId);
				} else if (contextProperties.get("Activity Id") == null) {
					// The caller's map is copied rather than modified, since it may be shared or,
					// like the singleton map above, immutable.
					contextProperties = new LinkedHashMap<String, String>(contextProperties);
					contextProperties.put("Activity Id", activityId);
				}
			}
			// Truncation happens after the activity id is added, and truncateValues returns a
			// fresh map, which is what lets logImplementation mutate the properties.
			logImplementation(level, truncate(message, thrown), truncateValues(contextProperties));
		}
	}

	/**
	 * Sub-classes can perform the actual log in here. The message and context properties are pre-truncated for character limits.
	 *
	 * Subclasses are allowed to mutate the message and properties.
	 *
	 * @param level   log level
	 * @param message log message
	 * @param contextProperties log context properties or null
	 */
	protected abstract void logImplementation(Logger.LogEvent.Level level, String message, Map<String, String> contextProperties);

	private static String truncate(String s) {
		return truncate(s, null);
	}

	private static String truncate(String s, Throwable thrown) {
		// An over-long message is cut to the limit, and the throwable is then dropped entirely.
		if (s != null && s.length() > MAX_MESSAGE_LENGTH) {
			return s.substring(0, MAX_MESSAGE_LENGTH);
		}
		if (thrown == null) {
			return s;
		} else {
			StringWriter out = new StringWriter();
			StringBuffer sb = out.getBuffer();
			if (s != null) {
				sb.append(s);
			}
			PrintWriter pw = new PrintWriter(out);
			// Prints an empty line and reads back what was appended, to learn the PrintWriter's
			// line separator.
			int beforeNewLine = sb.length();
			pw.println();
			String newLine = sb.substring(beforeNewLine);
			// Without a message, the separator is removed again so the output starts with the
			// stack trace.
			if (s == null) {
				sb.setLength(0);
			}
			thrown.printStackTrace(pw);
			if (sb.length() > MAX_MESSAGE_LENGTH) {
				// Cuts at the last line separator at or before the limit so that no trace line is
				// split. If there is none, the text is cut hard at the limit.
				int cut = sb.lastIndexOf(newLine, MAX_MESSAGE_LENGTH);
				sb.setLength(cut >= 0 ? cut : MAX_MESSAGE_LENGTH);
			}
			return sb.toString();
		}
	}

	private static Map<String, String> truncateValues(Map<String, String> context) {
		if (context != null) {
			context = new LinkedHashMap<String, String>(context);
			for (Map.Entry<String, String> property : context.entrySet()) {
				// Replacing values through the entries is allowed during iteration, because the
				// map's structure does not change.
				property.setValue(truncate(property.getValue()));
			}
			return context;
		} else {
			return context;
		}
	}
}
