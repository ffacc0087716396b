package com.ibm.zaldarex.logging;

import com.ibm.zaldarex.logging.impl.LogManager;

/**
 * Hands out the loggers of the LogManager; the first call sets up the appenders from the system properties.
 */
public final class LoggerFactory {

	/**
	 * Static access only; no instances are created.
	 */
	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return LogManager.getLogManager().getInternalFactory().getLogger(clazz);
	}

	public static Logger getLogger(String name) {
		return LogManager.getLogManager().getInternalFactory().getLogger(name);
	}

	/**
	 * The source id the NET appender sends with its events.
	 */
	public static void setUUID(String uuid) {
		// Until a non-empty id is set here or through the appender's uuid parameter, the NET
		// appender keeps its events buffered.
		LogManager.getLogManager().setUUID(uuid);
	}

	/**
	 * The control-server URL the NET appender posts to when its url is "auto".
	 */
	public static void setRTCPUrl(String rtcpUrl) {
		LogManager.getLogManager().setRTCPUrl(rtcpUrl);
	}
}
