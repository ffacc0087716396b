/*
 * Renders a LogEvent as one text record: date, padded level, logger name, message, then a line
 * separator and, in some cases, the trace text. The three layouts differ only in whether context
 * data is printed and at which levels the trace is added; each record ends with LINE_SEPARATOR, so
 * appenders print it without adding a newline.
 */
package com.ibm.zaldarex.logging;

import com.ibm.zaldarex.logging.impl.LogEvent;
import com.ibm.zaldarex.logging.util.LoggingUtil;

import java.util.Date;
import java.util.Map;

public enum LogMessageLayout {

	STANDARD {
		@Override
		public String doLayout(LogEvent e) {
			StringBuffer sb = new StringBuffer(128);
			// Date.toString formats the millisecond timestamp in the JVM's default time zone.
			sb.append(new Date(e.getTimestamp()));
			sb.append(" ");
			sb.append(e.getLevel().paddedName());
			sb.append(" ");
			sb.append(e.getLoggerName());
			sb.append(" - ");
			sb.append(e.getMessage());

			// Context pairs follow the map's iteration order, so a map of a=1 and b=2 adds ` [a =
			// "1", b = "2"]`; an empty map adds nothing.
			if (!e.getContextData().isEmpty()) {
				sb.append(" [");
				boolean first = true;
				for (Map.Entry<String, String> property : e.getContextData().entrySet()) {
					if (first) {
						first = false;
					} else {
						sb.append(", ");
					}
					sb.append(property.getKey());
					sb.append(" = \"");
					sb.append(property.getValue());
					sb.append("\"");
				}
				sb.append("]");
			}

			sb.append(LINE_SEPARATOR);

			String trace = e.getTraceData();
			// The trace is printed only for ERROR events; a WARNING carrying a trace shows just
			// its message line.
			if (Level.ERROR == e.getLevel() && !LoggingUtil.isEmpty(trace)) {
				sb.append(trace);
				sb.append(LINE_SEPARATOR);
			}
			return sb.toString();
		}
	},
	/**
	 * Same record as STANDARD but without the context block.
	 */
	COMPACT {
		@Override
		public String doLayout(LogEvent e) {
			StringBuffer sb = new StringBuffer(128);
			sb.append(new Date(e.getTimestamp()));
			sb.append(" ");
			sb.append(e.getLevel().paddedName());
			sb.append(" ");
			sb.append(e.getLoggerName());
			sb.append(" - ");
			sb.append(e.getMessage());

			sb.append(LINE_SEPARATOR);

			String trace = e.getTraceData();
			if (Level.ERROR == e.getLevel() && !LoggingUtil.isEmpty(trace)) {
				sb.append(trace);
				sb.append(LINE_SEPARATOR);
			}
			return sb.toString();
		}

	},
	DETAILED {
		@Override
		public String doLayout(LogEvent e) {
			StringBuffer sb = new StringBuffer(128);
			sb.append(new Date(e.getTimestamp()));
			sb.append(" ");
			sb.append(e.getLevel().paddedName());
			sb.append(" ");
			sb.append(e.getLoggerName());
			sb.append(" - ");
			sb.append(e.getMessage());

			if (!e.getContextData().isEmpty()) {
				sb.append(" [");
				boolean first = true;
				for (Map.Entry<String, String> property : e.getContextData().entrySet()) {
					if (first) {
						first = false;
					} else {
						sb.append(", ");
					}
					sb.append(property.getKey());
					sb.append(" = \"");
					sb.append(property.getValue());
					sb.append("\"");
				}
				sb.append("]");
			}

			sb.append(LINE_SEPARATOR);

			String trace = e.getTraceData();
			// Unlike the other layouts, the trace is printed at any level whenever it is
			// non-empty.
			if (!LoggingUtil.isEmpty(trace)) {
				sb.append(trace);
				sb.append(LINE_SEPARATOR);
			}
			return sb.toString();
		}
	};

	/**
	 * Set when the enum class initialises, after the constants are built; the constants read it
	 * only inside doLayout, so it is already assigned by then.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public abstract String doLayout(LogEvent e);
}
