/*
 * Prints each event, formatted by its layout, to standard output, or to standard error when
 * errorRedirect is set and the event's level is not above it.
 */
package com.ibm.zaldarex.logging.appenders;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.LogMessageLayout;
import com.ibm.zaldarex.logging.impl.LogAppender;
import com.ibm.zaldarex.logging.impl.LogEvent;
import com.ibm.zaldarex.logging.util.LoggingUtil;

import java.util.Map;

public class ConsoleAppender extends LogAppender {
	public static final String LAYOUT_PARAM = "layout";
	public static final String ERROR_REDIRECT_PARAM = "errorRedirect";
	private LogMessageLayout layout;
	private Level errorRedirect;
	
	@Override
	protected Level getDefaultLevel() {
		return Level.INFO;
	}

	@Override
	protected void log(LogEvent event) {
		// With errorRedirect set to WARNING, ACTIVITY, ERROR and WARNING events go to stderr,
		// while INFO and more verbose levels go to stdout.
		if (errorRedirect!= null && !event.getLevel().above(errorRedirect)) {
			System.err.print(layout.doLayout(event));
		} else {
			System.out.print(layout.doLayout(event));
		}		
	}
	
	public void setLayout(LogMessageLayout layout) {
		this.layout = layout;
	}

	@Override
	protected void handleParameters(Map<String, String> parameters) {
		layout = LoggingUtil.defaultIfNotEnumValue(parameters.get(LAYOUT_PARAM), LogMessageLayout.COMPACT);
		// If the key is missing, errorRedirect is null and all output goes to stdout; if the key
		// is present but its value is not a level name, it becomes ERROR.
		errorRedirect = parameters.containsKey(ERROR_REDIRECT_PARAM) ? LoggingUtil.defaultIfNotEnumValue(parameters.get(ERROR_REDIRECT_PARAM), Level.ERROR) : null;
	}	
}
