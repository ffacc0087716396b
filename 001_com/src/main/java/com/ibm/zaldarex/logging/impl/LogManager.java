/*
 * Builds one process-wide list of log appenders from system properties and wraps it in the
 * LogRouter that loggers send events to. A static block first sets up an internal meta logger that
 * writes to its own console appender at ERROR, so messages from the configuration step have
 * somewhere to go. The constructor scans system properties for appender and internal-logging
 * options, adds a default JUL appender named "jdk" if none were configured, and only then builds
 * the router. If the internal option was "appender", the meta logger is finally pointed at that
 * router.
 */
package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.LogAppenderType;
import com.ibm.zaldarex.logging.LogMessageLayout;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.appenders.ConsoleAppender;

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

    /**
     * Internal diagnostics go to a console appender that starts at ERROR. The property
     * zaldarex.loginternal can raise it to DEBUG or send the diagnostics to the configured
     * appenders.
     */
    private static final LogAppender internalConsoleAppender;
    private static final LogRouter internalConsoleRouter;
    private static final LoggerImpl internalMetaLogger;
    static {
        ConsoleAppender console = new ConsoleAppender();
        console.setLevel(Level.ERROR);
        console.setLayout(LogMessageLayout.STANDARD);

        internalConsoleAppender = console;

        // The router works out its maximum level once, in its constructor, from this single
        // appender. Any later change to the console level needs updateMaxLogLevel to take effect.
        internalConsoleRouter = new LogRouter(Collections.unmodifiableList(Arrays.asList(internalConsoleAppender)));
        internalMetaLogger = new LoggerImpl(META_OUTPUT_LOGGERNAME, internalConsoleRouter);
    }

    private final LogRouter router;
    private final List<LogAppender> appenders;
    /**
     * Set while system properties are scanned and read once, at the end of the constructor.
     */
    private boolean logInternalToAppenders = false;
    private InternalLoggerFactory internalFactory;
    private String uuid = "";
    private String rtcpUrl = "";

    /**
     * Created lazily by the first getLogManager call, which is synchronized, so only one
     * LogManager is built.
     */
    private static LogManager INSTANCE = null;

    LogManager() {
        appenders = new ArrayList<>();
        loadConfiguration();
        // This must come after loadConfiguration because the router computes maxLogLevel from the
        // appenders' levels when it is built. The router gets a read-only view of the same list.
        router = new LogRouter(Collections.unmodifiableList(appenders));
        if (logInternalToAppenders) {
            // The meta logger is static and shared by all code. Messages it logged while
            // configuration was loading have already gone to the internal console.
            internalMetaLogger.updateRouter(router);
        }
    }

    public static synchronized LogManager getLogManager() {
        if (INSTANCE == null) {
            INSTANCE = new LogManager();
        }

        return INSTANCE;
    }

    /**
     * Get the InternalLoggerFactory
     */
    public synchronized InternalLoggerFactory getInternalFactory() {
            // Created on first use; the method-level lock means only one factory is ever built per
            // manager.
            if (internalFactory == null) {
                internalFactory = new InternalLoggerFactory(this);
            }
        return internalFactory;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getUUID() {
        // The setters accept null, but the getters turn null into an empty string.
        return uuid != null ? uuid : "";
    }

    public void setRTCPUrl(String url) {
        this.rtcpUrl = url;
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

        // A NONE entry counts as an appender here, so disabling logging does not bring back the
        // default.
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

        // Properties.propertyNames gives no fixed order, so the order in which options are applied
        // depends on the enumeration.
        Properties props = System.getProperties();
        @SuppressWarnings("unchecked")
        Enumeration<String> propertyNames = (Enumeration<String>) props.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = propertyNames.nextElement();

            // Any key with this prefix is handled, including longer keys such as
            // "zaldarex.loginternal.x".
            if (key.startsWith(META_OUTPUT_PREFIX)) {
                String value = props.getProperty(key);
                if (value != null) {
                    if (value.equals(META_OUTPUT_APPENDER)) {
                        logInternalToAppenders = true;
                    } else if (value.equals(META_OUTPUT_CONSOLE)) {
                        internalConsoleAppender.setLevel(Level.DEBUG);
                        // Raising the console appender to DEBUG does not change the router's
                        // cached maximum on its own, so it is recalculated here.
                        internalConsoleRouter.updateMaxLogLevel();
                        internalMetaLogger.updateRouter(internalConsoleRouter);
                    } else {
                        internalMetaLogger
                                .log(Level.ERROR,
                                        "Unknown internal logging option: %s. Parameter must be either '%s' or '%s'",
                                        value, META_OUTPUT_APPENDER, META_OUTPUT_CONSOLE);
                    }
                } else {
                    internalMetaLogger
                            .log(Level.ERROR,
                                    "Internal logging parameter not found. Parameter must be either '%s' or '%s'",
                                    META_OUTPUT_APPENDER, META_OUTPUT_CONSOLE);
                }
            }

            // The length check rejects a bare "zaldarex.logappender." with nothing after it.
            if (key.startsWith(APPENDER_PROPERTY_PREFIX) && key.length() > APPENDER_PROPERTY_PREFIX_LENGTH) {
                String appenderId = key.substring(APPENDER_PROPERTY_PREFIX_LENGTH);
                // The type is compared without regard to case and only as a prefix. For example,
                // "none.x" and "NONEx" both disable logging. Appenders already added are stopped
                // and replaced by the one NONE appender, and appendersDisabled makes the code skip
                // any later appender keys.
                if (appenderId.toUpperCase().startsWith(LogAppenderType.NONE.name())) {
                    appendersDisabled = true;
                    LogAppender appender = LogAppenderType.newAppender(LogAppenderType.NONE.name(), "NONE");
                    for (LogAppender next : appenders) {
                        next.stop();
                    }
                    appenders.clear();
                    appenders.add(appender);
                } else {
                    if (!appendersDisabled) {
                        // With a limit of 2, only the first dot splits. For example,
                        // "console.my.app" gives type "console" and name "my.app", while "console"
                        // alone gives one part and falls through to the usage error.
                        String[] typeAndName = appenderId.split("\\.", 2);
                        if (typeAndName.length == 2) {
                            String type = typeAndName[0];
                            String name = typeAndName[1];
                            LogAppender appender = LogAppenderType.newAppender(type, name);
                            if (appender != null) {
                                Map<String, String> params = new HashMap<String, String>();

                                String config = props.getProperty(key);
                                if (!LoggingUtil.isEmpty(config)) {
                                    // For example, "level:DEBUG,layout" becomes {level=DEBUG,
                                    // layout=null}, and "a:b:c" keeps "b:c" as the value of a. If
                                    // a key appears twice, the later value wins.
                                    for (String param : config.split(",")) {
                                        String[] paramAndValue = param.split(":", 2);
                                        params.put(paramAndValue[0], paramAndValue.length > 1 ? paramAndValue[1] : null);
                                    }
                                }

                                internalMetaLogger.log(Level.INFO, "Adding %s appender named '%s'. Parameters : %s",
                                        type, name, params);
                                // This sets the appender's level from the "level" parameter, or
                                // from its default, then runs handleParameters and start. The
                                // appender is added only after it is initialised.
                                appender.initialise(params);
                                appenders.add(appender);
                            } else {
                                internalMetaLogger.log(Level.ERROR,
                                        "Unknown appender type: %s for appender: %s\nType must be one of %s", type,
                                        name, LogAppenderType.list());
                            }
                        } else {
                            internalMetaLogger
                                    .log(Level.ERROR,
                                            "Usage: -Dgreenhat.logappender.TYPE.NAME=PARAM1:VALUE1,PARAM2:VALUE2,...\nInvalid log appender %s.  Type and name must be provided.",
                                            appenderId);
                        }
                    }
                }
            }
        }
    }
}
