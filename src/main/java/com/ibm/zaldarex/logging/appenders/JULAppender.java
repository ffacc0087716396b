/*
 * Forwards events to java.util.logging, with one JUL logger per event logger name, cached in
 * julLoggers. The source class and method reported to JUL come from the first stack frame outside
 * the com.ibm.zaldarex.logging package; if none is found, the logger name and METHOD_UNAVAIL are
 * used. Levels are translated through levelMapping.
 */
package com.ibm.zaldarex.logging.appenders;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.impl.LogAppender;
import com.ibm.zaldarex.logging.impl.LogEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class JULAppender extends LogAppender {
	/**
	 * ACTIVITY events, which pass any appender level, are logged at INFO.
	 */
	static Map<Level, java.util.logging.Level> levelMapping = new HashMap<Level, java.util.logging.Level>();
	
	static {
		levelMapping.put(Level.ACTIVITY, java.util.logging.Level.INFO);
		levelMapping.put(Level.TRACE, java.util.logging.Level.FINEST);
		levelMapping.put(Level.DEBUG, java.util.logging.Level.FINE);
		levelMapping.put(Level.INFO, java.util.logging.Level.INFO);
		levelMapping.put(Level.WARNING, java.util.logging.Level.WARNING);
		levelMapping.put(Level.ERROR, java.util.logging.Level.SEVERE);
	}
	
	Map<String, Logger> julLoggers = new HashMap<String, Logger>();

	@Override
	protected Level getDefaultLevel() {
		return Level.DEBUG;
	}

	@Override
	protected void log(LogEvent event) {
		boolean loggerFound = false;
		String originatingClass = "";
		String originatingMethod = "";

		// A new Throwable captures the current call stack, so the first frame whose class name
		// lacks the package prefix is taken as the caller.
		for (StackTraceElement ste : new Throwable().getStackTrace()) {
			if (!ste.getClassName().startsWith("com.ibm.zaldarex.logging")) {
				loggerFound = true;
			}
			if (loggerFound) {
				originatingClass = ste.getClassName();
				originatingMethod = ste.getMethodName();
				break;
			}
		}

		// This branch runs when every frame belongs to the logging package, for example when
		// logging is driven entirely from inside it.
		if (!loggerFound) {
			originatingClass = event.getLoggerName();
			originatingMethod = "METHOD_UNAVAIL";
		} else {
			if (originatingClass == null || "".equals(originatingClass)) {
				originatingClass = event.getLoggerName();
			}
			if (originatingMethod == null || "".equals(originatingMethod)) {
				originatingMethod = "METHOD_UNAVAIL";
			}
		}
		
		java.util.logging.Logger julLogger = getLogger(event.getLoggerName());
		
		Throwable throwable = event.getThrowable();
		
		// logp is used so that JUL reports the class and method found above instead of inferring
		// them itself; the throwable is passed only when the event carries one.
		if (throwable == null)
			julLogger.logp(mapLevels(event.getLevel()), originatingClass, originatingMethod, event.getMessage());
		else
			julLogger.logp(mapLevels(event.getLevel()), originatingClass, originatingMethod, event.getMessage(), throwable);
	}
	
	private java.util.logging.Logger getLogger(String name) {
		// The cache means each name is looked up through Logger.getLogger only once per appender.
		Logger l = julLoggers.get(name);
		
		if (l == null) {
			l = java.util.logging.Logger.getLogger(name);
			julLoggers.put(name, l);
		}
		return l;
	}
	
	private java.util.logging.Level mapLevels(Level zaldarexLevel) {
		// The map covers all six Level constants, so this lookup finds an entry for every event.
		return levelMapping.get(zaldarexLevel);
	}
}
