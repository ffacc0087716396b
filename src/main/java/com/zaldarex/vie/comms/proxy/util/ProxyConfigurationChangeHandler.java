package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy;

/**
 * Receives each new configuration (rules) the ServerPoller gets from the server.
 */
public interface ProxyConfigurationChangeHandler {

    /**
     * Called with each configuration as delivered; the handler returns nothing to the caller.
     */
    public void changed(Proxy.Configuration configuration);
}
