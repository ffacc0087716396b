/*
 * Turns logging calls into LogEvent objects stamped with this logger's name and the current
 * wall-clock time, and hands them to a LogRouter that picks the appenders. Every public overload
 * ends in one of the two logWithContext paths. The three-argument path uses the message as given;
 * the varargs path formats it with String.format and may attach a throwable. Level checks ask the
 * same router, and a logger without a router drops events and reports every level as disabled.
 */
package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;

import java.util.Map;

/**
 * Local in-process logger implementation. Created by <code>InternalLoggerFactory</code>
 */
public class LoggerImpl implements Logger {
  private final String name;
  /**
   * Not final: updateRouter can swap it after construction, and later events and level checks then
   * use the new router.
   */
  private LogRouter router;

  public LoggerImpl(String loggerName, LogRouter router) {
    name = loggerName;
    this.router = router;
  }

  public void log(Level level, String message) {
    logWithContext(level, null, message);
  }

  public void log(Level level, String message, Object... args) {
    log(level, (Throwable) null, message, args);
  }

  @Deprecated
  public void log(Level level, String message, Throwable t) {
    // The throwable is set on the event, so its stack trace is attached; the message is not
    // formatted.
    log(level, t, message);
  }

  public void log(Level level, Throwable th, String message, Object... args) {
    logWithContext(level, null, th, message, args);
  }

  public void logWithContext(Level level, Map<String, String> context, String message) {
    String logMessage = message;
    if (message == null) {
      logMessage = "";
    }

    final LogEvent logEvent = new LogEvent(name, level, logMessage, context, System.currentTimeMillis());
    fireEvent(logEvent);
  }

  public void logWithContext(Level level, Map<String, String> context, String message, Object... args) {
    logWithContext(level, context, (Throwable) null, message, args);
  }

  public void logWithContext(Level level, Map<String, String> context, Throwable th, String message, Object... args) {
    String formattedMessage;
    // A null varargs array counts as no arguments, so the message is kept unformatted.
    if (args == null)
      args = new Object[0];

    if (message != null) {
      if (args.length != 0) {
        try {
          // Example: message "x=%d" with args {"a"} throws IllegalFormatConversionException, so
          // the event carries the fallback text with "x=%d" appended instead of the exception
          // reaching the caller.
          formattedMessage = String.format(message, args);
        } catch (final Exception anyException) {
          formattedMessage = "Unable to format log message :" + message;
        }
      } else
        formattedMessage = message;
    } else
      formattedMessage = "";

    final LogEvent logEvent = new LogEvent(name, level, formattedMessage, context, System.currentTimeMillis());
    logEvent.setThrowable(th);
    fireEvent(logEvent);
  }

  public boolean isTraceEnabled() {
    return isEnabled(Level.TRACE);
  }

  public boolean isDebugEnabled() {
    return isEnabled(Level.DEBUG);
  }

  public boolean isInfoEnabled() {
    return isEnabled(Level.INFO);
  }

  public boolean isWarningEnabled() {
    return isEnabled(Level.WARNING);
  }

  public boolean isErrorEnabled() {
    return isEnabled(Level.ERROR);
  }

  private void fireEvent(LogEvent logEvent) {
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

  protected synchronized void updateRouter(LogRouter router) {
    this.router = router;
  }
}
