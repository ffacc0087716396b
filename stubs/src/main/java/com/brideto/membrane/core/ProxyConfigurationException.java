// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core;

/**
 * Raised for an onward-proxy setting that cannot be used, such as a malformed host filter.
 * Unchecked, because ProxyHostFilter throws it without declaring it.
 */
public class ProxyConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProxyConfigurationException(String message) {
        super(message);
    }
}
