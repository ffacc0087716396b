// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core;

import com.brideto.membrane.core.transport.Transport;
import com.brideto.membrane.core.transport.http.ConnectProcessor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP proxy router: its rules open the listeners, its transport's interceptors see every
 * exchange, and its configuration gives the onward proxy, TLS and read-limit settings.
 */
public class HttpRouter {
    private final RuleManager ruleManager = new RuleManager(this);
    private final Transport transport = new Transport();
    private final ConfigurationManager configurationManager = new ConfigurationManager();
    /** Takes over CONNECT requests on the plain port; null means they are tunnelled. */
    final ConnectProcessor connectProcessor;
    /** Runs each accepted connection and each tunnel direction. */
    final ExecutorService executor;

    public HttpRouter() {
        this(null, null);
    }

    public HttpRouter(ConnectProcessor connectProcessor, ExecutorService executor) {
        this.connectProcessor = connectProcessor;
        this.executor = executor != null ? executor : Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "HTTP router connection");
            thread.setDaemon(true);
            return thread;
        });
    }

    public RuleManager getRuleManager() {
        return ruleManager;
    }

    public Transport getTransport() {
        return transport;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }
}
