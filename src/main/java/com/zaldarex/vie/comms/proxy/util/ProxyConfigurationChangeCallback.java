package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.util.ObjectPoller;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

/**
 * <p>
 * Encapsulates the callback behavior of polling for proxy configuration
 * updates.
 * </p>
 *
 * <p>
 * Each received configuration is only applied if its last update time is
 * newer than that of the last applied configuration; the log level is
 * tracked separately in the same way.
 * </p>
 *
 *
 */
public class ProxyConfigurationChangeCallback implements ObjectPoller.Callback<Proxy.Configuration> {

    private static final Logger logger = LoggerFactory.getLogger(ProxyConfigurationChangeCallback.class);

    private final ProxyConfigurationChangeHandler handler;
    private final ServerLogger serverLogger;
    private final ServerPoller poller;

    /**
     * Zero means nothing has been applied yet; a configuration stamped 0 or less is therefore
     * never applied.
     */
    private long lastUpdated = 0;
    private long lastLogLevelUpdate = 0;

    /**
     * Constructs a ProxyConfigurationChangeCallback passing in a ProxyConfigurationChangeHandler,
     * the server poller and a reference to the ServerLogger utility.
     *
     * @param handler the ProxyConfigurationChangeHandler object that will be requested to update
     * its configuration.
     */
    public ProxyConfigurationChangeCallback(ProxyConfigurationChangeHandler handler, ServerPoller poller,
                                            ServerLogger serverLogger) {
        this.handler = handler;
        this.poller = poller;
        this.serverLogger = serverLogger;
    }

    @Override
    public void onReceived(final Proxy.Configuration configuration) {
        // Metrics are cleared on every callback, including a null configuration.
        poller.clearMetrics();
        if (configuration==null) {
            logger.log(Level.WARNING, "Received null proxy Configuration");
            return;
        }

        // Observation level is consumed every time
        poller.setObservationLevel(configuration.getObservationLevel());

        if (configuration.hasLastLogLevelUpdate()) {
            final long logLevelUpdated = configuration.getLastLogLevelUpdate();
            // Only a strictly newer timestamp applies; an equal one is ignored, so redelivered
            // configurations have no effect.
            if (lastLogLevelUpdate < logLevelUpdated) {
                // The timestamp advances even when no log level is present, so an older
                // configuration that has one cannot apply it later.
                lastLogLevelUpdate = logLevelUpdated;
                if (configuration.hasLogLevel()) {
                    serverLogger.setLevel(configuration.getLogLevel());
                }
            }
        }

        final long updated = configuration.getLastUpdated();
        // The handler is called only for a strictly newer configuration, independent of the
        // log-level timestamp.
        if (lastUpdated < updated) {
            lastUpdated = updated;
            handler.changed(configuration);
        }
    }

}
