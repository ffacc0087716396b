// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.rules;

/**
 * A proxy listener: requests received on its key's address and port are forwarded to their
 * destination, over TLS when isOutboundTLS() says so.
 */
public class ProxyRule {
    private final ProxyRuleKey key;

    public ProxyRule(ProxyRuleKey key) {
        this.key = key;
    }

    public ProxyRuleKey getKey() {
        return key;
    }

    public boolean isOutboundTLS() {
        return false;
    }
}
