/*
 * Builds the process-wide logging setup once. It reads JVM system properties into a list of
 * appenders, falls back to one JUL appender when none result, and wraps the list in the LogRouter
 * shared by loggers from its InternalLoggerFactory. A static meta logger, first routed to a
 * console appender held at ERROR, reports configuration problems; a property can lower that
 * console to DEBUG or, once the main router exists, send meta output to the user appenders.
 */
package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.LogAppenderType;
import com.ibm.zaldarex.logging.LogMessageLayout;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.appenders.ConsoleAppender;
import com.ibm.zaldarex.logging.util.LoggingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LogManager {

  private static final String APPENDER_PROPERTY_PREFIX = "zaldarex.logappender.";
  private static final int APPENDER_PROPERTY_PREFIX_LENGTH = APPENDER_PROPERTY_PREFIX.length();

  private static final String META_OUTPUT_PREFIX = "zaldarex.loginternal";
  private static final String META_OUTPUT_CONSOLE = "console";
  private static final String META_OUTPUT_APPENDER = "appender";
  private static final String META_OUTPUT_LOGGERNAME = "com.ibm.zaldarex.logging";


  private final LogRouter router;

  private final List<LogAppender> appenders;
  private InternalLoggerFactory internalFactory;

  private String uuid = "";
  private String rtcpUrl = "";

  private static final LogAppender internalConsoleAppender;
  private static final LogRouter internalConsoleRouter;
  private static final LoggerImpl internalMetaLogger;
  private boolean logInternalToAppenders = false; // By default, don't log internal messages to user appenders

  static {
    //The meta console logger
    final ConsoleAppender console = new ConsoleAppender();
    // Holding this threshold at ERROR keeps the meta logger's INFO and WARNING messages off the
    // console unless the console option lowers it to DEBUG.
    console.setLevel(Level.ERROR);
    console.setLayout(LogMessageLayout.STANDARD);
    internalConsoleAppender = console;
    internalConsoleRouter = new LogRouter(Collections.unmodifiableList(Arrays.asList(internalConsoleAppender)));
    internalMetaLogger = new LoggerImpl(META_OUTPUT_LOGGERNAME, internalConsoleRouter);
  }


  /**
   * Appenders must be loaded before the router is built, because the router computes its maximum
   * level from them in its own constructor.
   */
  LogManager() {
    appenders = new ArrayList<LogAppender>();
    loadConfiguration();
    router = new LogRouter(Collections.unmodifiableList(appenders));

    // The switch happens only after loading, so meta messages produced while the properties are
    // read still go to the console router and not to the user appenders.
    if (logInternalToAppenders) {//route the internal logging to all appenders
      internalMetaLogger.updateRouter(router);
    }

  }

  /**
   * Synchronized, so concurrent first calls construct one manager.
   */
  public static synchronized LogManager getLogManager() {
    if (null == INSTANCE)
      INSTANCE = new LogManager();
    return INSTANCE;
  }

  public synchronized InternalLoggerFactory getInternalFactory() {
    if (internalFactory == null) {
      internalFactory = new InternalLoggerFactory(this);
    }

    return internalFactory;
  }

  public void setUUID(String uuid) {
    this.uuid = uuid;
  }

  public String getUUID() {
    // A null set through setUUID reads back as the empty string.
    return uuid != null ? uuid : "";
  }

  public void setRTCPUrl(String rtcpUrl) {
    this.rtcpUrl = rtcpUrl;
  }

  public String getRTCPUrl() {
    return rtcpUrl != null ? rtcpUrl : "";
  }

  public LogRouter getRouter() {
    return router;
  }

  public static Logger getInternalLogger() {
    return internalMetaLogger;
  }

  private void loadConfiguration() {
    loadSystemProperties();
    // A NONE setting leaves its NONE appender in the list, so in that case the default appender is
    // not added.
    if (appenders.isEmpty()) {
      internalMetaLogger.log(Level.WARNING, "No appenders configured. Loading default configuration");
      loadDefaultConfiguration();
    }
  }

  private void loadDefaultConfiguration() {
    internalMetaLogger.log(Level.INFO, "Loading default appender - Java.Util.Logging appender");
    appenders.add(LogAppenderType.JUL.createAppender("jdk"));
  }

  private void loadSystemProperties() {
    boolean appendersDisabled = false;
    final Properties props = System.getProperties();

    // System properties come back in no fixed order, so a NONE key may be met before or after
    // other appender keys, and the code below handles both orders.
    Enumeration<String> propertyNames = (Enumeration<String>) props.propertyNames();

    while (propertyNames.hasMoreElements()) {
      final String key = propertyNames.nextElement();

      // Where does the META_OUTPUT go - appender or console

      if (key.startsWith(META_OUTPUT_PREFIX)) {
        final String value = props.getProperty(key);

        if (value != null) {
          if (value.equals(META_OUTPUT_APPENDER)) {
            logInternalToAppenders = true;

          } else if (value.equals(META_OUTPUT_CONSOLE)) {
            // Lowering the appender alone is not enough: the router must recompute its maximum
            // level so that accepts reports DEBUG as enabled, and the meta logger is then attached
            // to that console router.
            internalConsoleAppender.setLevel(Level.DEBUG);
            internalConsoleRouter.updateMaxLogLevel();
            internalMetaLogger.updateRouter(internalConsoleRouter);

          } else {
            internalMetaLogger.log(Level.ERROR, "Unknown internal logging option: %s. Parameter must be either '%s' or '%s'", value,
                META_OUTPUT_APPENDER, META_OUTPUT_CONSOLE);
          }
        } else
          internalMetaLogger.log(Level.ERROR, "Internal logging parameter not found. Parameter must be either '%s' or '%s'", META_OUTPUT_APPENDER,
              META_OUTPUT_CONSOLE);
      }

      // Property keys look like zaldarex.logappender.TYPE.NAME; a key equal to the prefix alone is
      // skipped.
      if (key.startsWith(APPENDER_PROPERTY_PREFIX) && key.length() > APPENDER_PROPERTY_PREFIX_LENGTH) {
        final String appenderId = key.substring(APPENDER_PROPERTY_PREFIX_LENGTH);

        // This is a case-insensitive prefix match on the whole id, so none.x disables appenders
        // too; appenders added earlier are stopped and dropped, and the flag makes later appender
        // keys be ignored.
        if (appenderId.toUpperCase().startsWith(LogAppenderType.NONE.name())) {
          appendersDisabled = true;
          final LogAppender appender = LogAppenderType.newAppender(LogAppenderType.NONE.name(), "NONE");


          for (final LogAppender next : appenders) {
            next.stop();
          }

          appenders.clear();
          appenders.add(appender);

        } else if (!appendersDisabled) {
          // The limit of 2 keeps dots in the name: FILE.main.log gives type FILE and name
          // main.log; an id with no dot yields one part and is reported and skipped.
          final String[] typeAndName = appenderId.split("\\.", 2);

          if (typeAndName.length != 2) {
            internalMetaLogger.log(Level.ERROR, "Usage: -Dgreenhat.logappender.TYPE.NAME=PARAM1:VALUE1,PARAM2:VALUE2,...\nInvalid log appender %s.  Type and name must be provided.",
                appenderId);
            continue;
          }

          final String type = typeAndName[0];
          final String name = typeAndName[1];

          final LogAppender appender = LogAppenderType.newAppender(type, name);

          if (appender != null) {
            final Map<String, String> params = new HashMap<String, String>();

            final String config = props.getProperty(key);

            if (!LoggingUtil.isEmpty(config)) {
              for (final String param : config.split(",")) {
                final String[] paramAndValue = param.split(":", 2);
                // Example: level:DEBUG,file:a:b gives level=DEBUG and file=a:b; a parameter
                // without a colon maps to null, and a repeated key keeps its last value.
                params.put(paramAndValue[0], paramAndValue.length > 1 ? paramAndValue[1] : null);
              }
            }

            internalMetaLogger.log(Level.INFO, "Adding %s appender named '%s'. Parameters : %s", type, name, params);

            appender.initialise(params);
            appenders.add(appender);
          } else {
            internalMetaLogger.log(Level.ERROR, "Unknown appender type: %s for appender: %s\nType must be one of %s", type, name, LogAppenderType.list());
          }
        }
      }
    }
  }

  private static LogManager INSTANCE = null;

}
