package com.ibm.zaldarex.logging;

import java.util.Map;

/**
 * The logging API used throughout the product; obtain one from {@link LoggerFactory}.
 */
public interface Logger {

	void log(Level level, String message);

	/**
	 * The message is a String.format pattern for the arguments.
	 */
	void log(Level level, String message, Object... messageArguments);

	@Deprecated
	void log(Level level, String message, Throwable t);

	/**
	 * The throwable comes before the message so the varargs can stay last, as Java requires.
	 */
	void log(Level level, Throwable th, String message, Object... messageArguments);

	/**
	 * Logs with the given context data added to this logger's own.
	 */
	void logWithContext(Level level, Map<String, String> context, String message);

	/**
	 * These let callers skip building a message for a disabled level.
	 */
	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarningEnabled();

	boolean isErrorEnabled();

	void putContextData(String k, String v);

	void clearContextData();

	Map<String, String> getAll();
}
