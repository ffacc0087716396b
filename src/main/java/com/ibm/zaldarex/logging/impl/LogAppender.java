package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.util.LoggingUtil;

import java.util.Map;

/**
 * The basic Logging output element - each logging output handler must extend this class and implement log(LogEvent) to
 * receive log events
 */
public abstract class LogAppender {

  private static final String LEVEL_PARAM = "level";
  private Level level;

  public LogAppender() {
    this.level = getDefaultLevel();
  }

  protected abstract Level getDefaultLevel();

  protected abstract void log(LogEvent evt);

  public final void logEvent(LogEvent logEvent) {
    if (isLoggable(logEvent)) {
      log(logEvent);
    }
  }

  public boolean isLoggable(LogEvent logEvent) {
    // An event passes when its level is not above this appender's threshold; with the threshold at
    // ERROR only ACTIVITY and ERROR events pass.
    return !logEvent.getLevel().above(level);
  }

  public final void initialise(Map<String, String> parameters) {
    // A missing or unrecognised "level" parameter falls back to the default level, and the level
    // is set before subclass parameters are handled and start() runs.
    level = LoggingUtil.defaultIfNotEnumValue(parameters.get(LEVEL_PARAM), getDefaultLevel());
    handleParameters(parameters);
    start();
  }

  protected void handleParameters(Map<String, String> parameters) {
  }

  protected void start() {
  }

  protected void stop() {
  }

  public void setLevel(Level level) {
    // Levels not above ERROR are raised to ERROR, so an appender never filters out errors.
    this.level = level.above(Level.ERROR) ? level : Level.ERROR;
    System.out.println();
  }

  public Level getLevel() {
    return level;
  }
}
