/*
 * Declares the logging contract: level setting and checking, a source id, and debug, info, warn
 * and error methods, each with an overload that takes a map of context properties. Generic log
 * overloads take the level as an argument, and the widest also accepts a Throwable. Shared
 * constants fix a message length limit, property names such as "Domain" and INFO as the default
 * level.
 */
package com.zaldarex.vie.comms.logger.util;

import com.zaldarex.vie.comms.logger.Logger;

import java.util.Map;

/**
 *
 * ServerLogger - the log interface
 *
 */
public interface ServerLogger {

    /**
     * The maximum length of the message.
     */
    public static final int MAX_MESSAGE_LENGTH = 255;

    /**
     * Domain property
     */
    public static final String DOMAIN_PROPERTY = "Domain";

    /**
     * Environment property
     */
    public static final String ENVIRONMENT_PROPERTY = "Environment";

    /**
     * Activity id
     */
    public static final String ACTIVITY_ID_PROPERTY = "Activity Id";

    /**
     * The default level for a logger.
     */
    Logger.LogEvent.Level DEFAULT_LOG_LEVEL = Logger.LogEvent.Level.INFO;

    /**
     * DEFAULT_LOG_LEVEL gives INFO as the default value for this level.
     */
    public void setLevel(Logger.LogEvent.Level logLevel);

    public boolean isLoggable(Logger.LogEvent.Level level);

    public void setSourceId(String id);

    public void debug(String message);

    public void debug(String message, Map<String, String> contextProperties);

    public void info(String message);

    public void info(String message, Map<String, String> contextProperties);

    public void warn(String message);

    public void warn(String message, Map<String, String> contextProperties);

    public void error(String message);

    public void error(String message, Map<String, String> contextProperties);

    public void log(Logger.LogEvent.Level level, String message);

    public void log(Logger.LogEvent.Level level, String message, Map<String, String> contextProperties);

    /**
     * This is the widest overload; every other logging method here carries a subset of these four
     * arguments.
     */
    public void log(Logger.LogEvent.Level level, String message, Map<String, String> contextProperties, Throwable thrown);

    /**
     * Stops sending log events.
     */
    public void stop();
}
