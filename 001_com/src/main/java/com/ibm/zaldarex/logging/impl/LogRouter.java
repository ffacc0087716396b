package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;

import java.util.List;

public class LogRouter {
    /**
     * The highest level any appender accepts, never lower than ERROR. It is recomputed only when
     * updateMaxLogLevel is called.
     */
    private Level maxLogLevel = Level.ERROR;

    private final List<LogAppender> appenders;

    LogRouter(List<LogAppender> appenders) {
        this.appenders = appenders;
        updateMaxLogLevel();
    }

    /**
     * Synchronised so that one event reaches every appender before the next event starts;
     * appenders are called in list order.
     */
    synchronized void logEvent(LogEvent event) {
        for (LogAppender next : appenders) {
            next.logEvent(event);
        }
    }

    void updateMaxLogLevel() {
        Level level = Level.ERROR;
        for (LogAppender appender : appenders) {
            if (appender.getLevel().above(level)) {
                level = appender.getLevel();
            }
        }
        maxLogLevel = level;
    }


    /**
     * Test whether the router would accept a log event with the given Level value.
     *
     * @param level the Level to test
     *
     * @return true if the Level is applicable to one or more appenders, false if no appenders would log it
     */
    public boolean accepts(Level level) {
        // Fast pre-check for loggers: a level above every appender's threshold is rejected without
        // building an event.
        return !level.above(maxLogLevel);
    }
}
