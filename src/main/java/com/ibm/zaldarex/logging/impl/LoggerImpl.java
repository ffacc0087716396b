package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the functional API described by the {@link Logger} interface. Log requests are passed to a
 * {@code LogRouter} responsible to route them to one or more Appenders.
 */
public class LoggerImpl implements Logger {

    /**
     * The name of this Logger.
     */
    private final String name;
    private LogRouter router;
    private final Map<String, String> contextData = new HashMap<>();

    /**
     * Creates a Logger with the given name that sends its events to the given router.
     * 
     * @param loggerName
     *            The name of the Logger
     * @param router
     *            The router that dispatches log events to the Appenders
     */
    public LoggerImpl(String loggerName, LogRouter router) {
        this.name = loggerName;
        this.router = router;
    }

    @Override
    public void log(Level level, String message) {
        String logMessage = message;
        // A null message becomes empty, because LogEvent expects a non-null message.
        if (message == null) {
            logMessage = "";
        }

        LogEvent logEvent = new LogEvent(name, level, logMessage, copyContextMap(), System.currentTimeMillis());
        fireEvent(logEvent);
    }

    @Override
    public void log(Level level, String message, Object... messageArguments) {
        log(level, null, message, messageArguments);
    }

    @Override
    @Deprecated
    public void log(Level level, String message, Throwable t) {
        // The throwable is set on the event, so its stack trace is attached; the message is not
        // formatted.
        log(level, t, message);
    }

    @Override
    public void log(Level level, Throwable th, String message, Object... messageArguments) {
        // A null varargs array, as produced by an explicit null argument, is treated as no
        // arguments.
        if (messageArguments == null) {
            messageArguments = new Object[0];
        }

        String formattedMessage;
        if (message != null) {
            // With no arguments the message is not formatted, so a stray '%' in plain text is kept
            // as written.
            if (messageArguments.length == 0) {
                formattedMessage = message;
            } else {
                try {
                    // A bad format string or mismatched arguments is reported inside the message
                    // instead of being thrown to the caller.
                    formattedMessage = String.format(message, messageArguments);
                } catch (Exception e) {
                    formattedMessage = new StringBuilder("Unable to format log message :").append(message).toString();
                }
            }
        } else {
            formattedMessage = "";
        }

        // Each event gets its own snapshot of the context map, so later put or clear calls do not
        // change events already built.
        LogEvent logEvent = new LogEvent(name, level, formattedMessage, copyContextMap(), System.currentTimeMillis());
        logEvent.setThrowable(th);
        fireEvent(logEvent);
    }

    @Override
    public void logWithContext(Level level, Map<String, String> context, String message) {
        String logMessage = message;
        // A null message becomes an empty string; this path never formats, so percent signs are kept
        // as written.
        if (message == null) {
            logMessage = "";
        }

        // The given context is added to a snapshot of this logger's own context map.
        Map<String, String> eventContext = copyContextMap();
        if (context != null) {
            eventContext.putAll(context);
        }
        LogEvent logEvent = new LogEvent(name, level, logMessage, eventContext, System.currentTimeMillis());
        fireEvent(logEvent);
    }

    /**
     * @see com.ibm.zaldarex.logging.Logger#isTraceEnabled()
     */
    @Override
    public boolean isTraceEnabled() {
        return isEnabled(Level.TRACE);
    }

    /**
     * @see com.ibm.zaldarex.logging.Logger#isDebugEnabled()
     */
    @Override
    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }

    /**
     * @see com.ibm.zaldarex.logging.Logger#isInfoEnabled()
     */
    @Override
    public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
    }

    /**
     * @see com.ibm.zaldarex.logging.Logger#isWarningEnabled()
     */
    @Override
    public boolean isWarningEnabled() {
        return isEnabled(Level.WARNING);
    }

    /**
     * @see com.ibm.zaldarex.logging.Logger#isErrorEnabled()
     */
    @Override
    public boolean isErrorEnabled() {
        return isEnabled(Level.ERROR);
    }

    /**
     * Put the key/value pair into the context Map.
     * 
     * @param k
     *            the key
     * @param v
     *            the value
     */
    @Override
    public void putContextData(String k, String v) {
        synchronized (contextData) {
            contextData.put(k, v);
        }
    }

    /**
     * Retrieve the value from the context Map associated with the given key.
     * 
     * @param k
     *            the key used to lookup the value
     * @return the value, if the key resolves to a value, null otherwise
     */
    public String getContextData(String k) {
        String value;
        synchronized (contextData) {
            value = contextData.get(k);
        }
        return value;
    }

    /**
     * Deletes the value from the context Map associated with the given key, and returns the value that would have been
     * returned were it retrieved.
     * 
     * @param k
     *            the key used to delete a value
     * @return the value, if the key resolves to a value, null otherwise
     */
    public String deleteContextData(String k) {
        String value;
        synchronized (contextData) {
            value = contextData.remove(k);
        }
        return value;
    }

    /**
     * Clears all content from the context Map.
     */
    @Override
    public void clearContextData() {
        synchronized (contextData) {
            contextData.clear();
        }
    }

    /**
     * Get a map containing all key/value data contained in the context Map.
     * 
     * @return a map containing all data from the context Map
     */
    @Override
    public Map<String, String> getAll() {
        return copyContextMap();
    }

    /**
     * Calls the Routers logEvent method to dispatch the LogEvent to the associated Appenders.
     * 
     * @param logEvent
     *            The Event to route to the Appenders
     */
    private void fireEvent(LogEvent logEvent) {
        // A null router drops events silently, and isEnabled then reports false.
        if (router != null) {
            router.logEvent(logEvent);
        }
    }

    private boolean isEnabled(Level testLevel) {
        if (router == null) {
            return false;
        }
        return router.accepts(testLevel);
    }

    /**
     * Create a copy of the contextMap and return it.
     * 
     * @return a copy of the contextMap
     */
    private Map<String, String> copyContextMap() {
        final Map<String, String> tempMap;
        synchronized (contextData) {
            tempMap = new HashMap<String, String>(contextData);
        }
        return tempMap;
    }

    /**
     * Replaces the router used to dispatch log events.
     * 
     * @param router
     *            the new router
     */
    protected synchronized void updateRouter(LogRouter router) {
        // Synchronised on the logger itself while readers are not, so other threads may keep using
        // the old router for a while.
        this.router = router;
    }
}
