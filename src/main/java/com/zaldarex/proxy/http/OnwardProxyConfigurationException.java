package com.zaldarex.proxy.http;

/**
 * Exception to throw if there are problems with the onward proxy configuration
 */
public class OnwardProxyConfigurationException extends Exception {

    public OnwardProxyConfigurationException(Exception e) {
        super(e);
    }

}
