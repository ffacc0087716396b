/*
 * Keeps one LoggerImpl per name, built on first request with the manager's router; the
 * synchronized lookup stops concurrent first calls from creating two, and the Class overload
 * shares the entry for the class's fully qualified name.
 */
package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class InternalLoggerFactory {
  private final Map<String, Logger> loggers;
  private final LogManager manager;

  InternalLoggerFactory(LogManager manager) {
    loggers = new HashMap<String, Logger>();
    this.manager = manager;
  }

  public synchronized Logger getLogger(String name) {
    Logger result = loggers.get(name);

    if (result == null) {
      result = new LoggerImpl(name, manager.getRouter());
      loggers.put(name, result);
    }

    return result;
  }

  public Logger getLogger(Class<?> clazz) {
    return getLogger(clazz.getName());
  }
}
