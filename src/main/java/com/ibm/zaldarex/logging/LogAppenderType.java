/*
 * Turns an appender type name into a fresh appender instance, and keeps a space-separated list of
 * type names for display.
 */
package com.ibm.zaldarex.logging;

import com.ibm.zaldarex.logging.appenders.BufferedNetLogAppender;
import com.ibm.zaldarex.logging.appenders.ConsoleAppender;
import com.ibm.zaldarex.logging.appenders.JULAppender;
import com.ibm.zaldarex.logging.appenders.NullLogAppender;
import com.ibm.zaldarex.logging.impl.LogAppender;
import com.ibm.zaldarex.logging.util.LoggingUtil;

import java.util.EnumSet;

public enum LogAppenderType {
	UNKNOWN {
		@Override
		public LogAppender createAppender(String appenderId) {
			// Unrecognised type strings resolve to UNKNOWN, so callers of newAppender must expect
			// null.
			return null;
		}
	},
	CONSOLE {
		@Override
		public LogAppender createAppender(String appenderId) {
			return new ConsoleAppender();
		}
	},
	FILE {
		@Override
		public LogAppender createAppender(String appenderId) {
			// TODO FileAppender
			return null;
		}
	},
	NET {
		@Override
		public LogAppender createAppender(String appenderId) {
			return new BufferedNetLogAppender();
		}
	},
	JUL {
		@Override
		public LogAppender createAppender(String appenderId) {
			return new JULAppender();
		}
	},
	NONE {
		@Override
		public LogAppender createAppender(String appenderId) {
			return new NullLogAppender();
		}
	};
	
	/**
	 * Every constant shown ignores appenderId when building its appender.
	 */
	public abstract LogAppender createAppender(String appenderId);
	
	public static LogAppender newAppender(String type, String appenderId) {
		// The type string is resolved through LoggingUtil.defaultIfNotEnumValue with UNKNOWN as
		// the fallback before the matching factory runs.
		return LoggingUtil.defaultIfNotEnumValue(type, UNKNOWN).createAppender(appenderId);
	}

	private static final String LIST;

	static {
		StringBuilder sb = new StringBuilder();
		// EnumSet.range is inclusive and follows declaration order, so LIST is "CONSOLE FILE NET
		// JUL " with a trailing space; UNKNOWN and NONE are left out.
		for (LogAppenderType type : EnumSet.range(CONSOLE, JUL)) {
			sb.append(type);
			sb.append(" ");
		}
		LIST = sb.toString();
	}

	public static String list() {
		return LIST;
	}
}
