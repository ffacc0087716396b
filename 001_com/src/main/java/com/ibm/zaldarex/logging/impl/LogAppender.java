package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;

import java.util.Map;

/**
 * Base class for providing concrete implementations of writing LogEvents to various targets, for example the
 * ConsoleAppender. This class can be extended to provide instances that write to other destinations.
 */
public abstract class LogAppender {

    /**
     * The Level key/parameter string for Appender configuration.
     */
    private static final String LEVEL_PARAM = "level";

    /**
     * The maximum {@link Level} accepted by this Appender. This defaults to {@link #getDefaultLevel()}.
     */
    private Level level = getDefaultLevel();

    /**
     * Returns the default <tt>Level</tt> instance. This method is invoked when this instance is created
     * and also when a {@link #initialise(Map)} invocation doesn't explicitly include a value for the
     * {@value #LEVEL_PARAM} configuration option.
     * 
     * @return the default <tt>Level</tt>
     */
    protected abstract Level getDefaultLevel();

    /**
     * The implementation specific code that actually logs the <tt>LogEvent</tt> to its target destination.
     * 
     * @param event
     *            the <tt>LogEvent</tt> to log
     */
    protected abstract void log(LogEvent event);

    /**
     * Logs the given <tt>LogEvent</tt>, as long as it doesn't exceed the
     * setting of the {@value #LEVEL_PARAM} configuration option. If the {@code event}'s <tt>Level</tt>
     * exceeds the {@value #LEVEL_PARAM}, then the event is silently ignored.
     * 
     * @param event
     *            the <tt>LogEvent</tt> to log
     */
    public final void logEvent(LogEvent event) {
        // A null event or an event with a null level throws NullPointerException here; there is no
        // guard.
        Level logEventLevel = event.getLevel();

        // An event passes when its level is not above this appender's level, so a level equal to
        // the threshold is logged.
        if (!logEventLevel.above(level)) {
            this.log(event);
        }
    }

    /**
     * <p>
     * Initialises this <tt>LogAppender</tt> Appender with the provided configuration options, typically the result of
     * parsing
     * system properties in the form...
     * </p>
     * <p>
     * <tt>-Dgreenhat.logappender.appendertype.appendername=key1:value1,key2:value2,...</tt>
     * </p>
     * <p>
     * Every <tt>LogAppender</tt> supports the option of {@value #LEVEL_PARAM}. The <tt>Level</tt> controls which
     * <tt>LogEvent</tt>s should be logged to this <tt>LogAppender</tt>. The actual value of the <tt>Level</tt> must be
     * one of either <tt>ERROR</tt>, <tt>WARNING</tt>, <tt>INFO</tt>, <tt>DEBUG</tt>, or <tt>TRACE</tt>.
     * </p>
     *
     * @param params
     *            a <tt>Map</tt> of configuration parameters is passed.
     */
    public final void initialise(Map<String, String> params) {
        // A missing or unrecognised "level" value falls back to getDefaultLevel(), so calling
        // initialise again resets any level set earlier through setLevel.
        level = LoggingUtil.defaultIfNotEnumValue(params.get(LEVEL_PARAM), getDefaultLevel());
        // The level is assigned first so that subclasses can read it in handleParameters; start
        // runs last, after every parameter has been applied.
        handleParameters(params);
        start();
    }

    /**
     * Implementors must take appropriate action based on the contents of the {@code params Map}.
     * 
     * @param params
     *            the log appender parameters as input, perhaps as a result of parsing system properties in the form
     *            <tt>-Dgreenhat.logappender.TYPE.NAME=PARAM1:VALUE1,PARAM2:VALUE2,...</tt>
     */
    protected void handleParameters(Map<String, String> params) {
        // no-op
    }

    /**
     * Implementors should set up any resources here that the <tt>LogAppender</tt> instance needs.
     */
    protected void start() {
        // no-op
    }

    /**
     * Implementors should clean up any resources here so that no additional <tt>LogEvent</tt>s are accepted.
     */
    protected void stop() {
        // no-op
    }

    /**
     * Sets the maximum <tt>LogEvent</tt> {@link com.ibm.zaldarex.logging.Level Level} supported by this <tt>LogAppender</tt>.
     * 
     * @param level
     *            the maximum <tt>Level</tt> accepted by this <tt>LogAppender</tt>
     */
    public void setLevel(Level level) {
        // Any level that is not above ERROR is stored as ERROR, so ERROR is the lowest threshold
        // an appender can hold. A null argument throws NullPointerException.
        this.level = level.above(Level.ERROR) ? level : Level.ERROR;
        // This prints an empty line to standard output on every call, including the call made
        // during LogManager's static setup.
        System.out.println();
    }

    /**
     * Gets the maximum <tt>LogEvent</tt> {@link Level Level} supported by this <tt>LogAppender</tt>.
     * 
     * @return level
     *         the maximum <tt>Level</tt> accepted by this <tt>LogAppender</tt>
     */
    public Level getLevel() {
        return level;
    }
}
