package com.ibm.zaldarex.logging.appenders;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.impl.LogAppender;
import com.ibm.zaldarex.logging.impl.LogEvent;

/**
 * The appender of the NONE type: drops every event.
 */
public class NullLogAppender extends LogAppender {

	@Override
	protected Level getDefaultLevel() {
		// The level only matters to isLoggable; log discards whatever passes.
		return Level.ERROR;
	}

	@Override
	protected void log(LogEvent event) {
	}
}
