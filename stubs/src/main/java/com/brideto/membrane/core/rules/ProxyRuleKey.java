// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.rules;

/**
 * Where a rule listens: a bind address (null or blank = all addresses) and a port.
 */
public class ProxyRuleKey {
    private final String bindAddress;
    private final int port;

    public ProxyRuleKey(String bindAddress, int port) {
        this.bindAddress = bindAddress;
        this.port = port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return (bindAddress == null ? "" : bindAddress.trim()) + ":" + port;
    }
}
