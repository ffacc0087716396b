// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.http;

/**
 * A request: method and request target as received ("host:port" for CONNECT).
 */
public class Request extends Message {
    private final String method;
    private final String uri;

    public Request(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public boolean isCONNECTRequest() {
        return "CONNECT".equalsIgnoreCase(method);
    }
}
