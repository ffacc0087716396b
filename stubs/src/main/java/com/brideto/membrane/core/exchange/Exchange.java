// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.exchange;

import com.brideto.membrane.core.http.Request;
import com.brideto.membrane.core.http.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One request and its response. The destinations start as the request target as received; the
 * router forwards to the first of them.
 */
public class Exchange {
    private final Request request;
    private volatile Response response;
    private volatile String originalRequestUri;
    private final List<String> destinations = new ArrayList<>();
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final String sourceHostname;
    private final long timeReqReceived = System.currentTimeMillis();
    private volatile long timeResReceived;
    private volatile boolean onwardProxySuppressed;

    public Exchange(Request request, String sourceHostname) {
        this.request = request;
        this.sourceHostname = sourceHostname;
        this.originalRequestUri = request.getUri();
        destinations.add(originalRequestUri);
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    /** Also notes the time the response arrived. */
    public void setResponse(Response response) {
        this.response = response;
        this.timeResReceived = System.currentTimeMillis();
    }

    /** Nothing in this stand-in waits for an exchange to finish, so this only marks the end of it. */
    public void finishExchange(boolean refresh) {
    }

    public String getOriginalRequestUri() {
        return originalRequestUri;
    }

    public void setOriginalRequestUri(String originalRequestUri) {
        this.originalRequestUri = originalRequestUri;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public String getSourceHostname() {
        return sourceHostname;
    }

    public long getTimeReqReceived() {
        return timeReqReceived;
    }

    public long getTimeResReceived() {
        return timeResReceived;
    }

    /** True sends this exchange straight to its destination, past the configured onward proxy. */
    public void suppressOnwardProxy(boolean suppress) {
        this.onwardProxySuppressed = suppress;
    }

    public boolean isOnwardProxySuppressed() {
        return onwardProxySuppressed;
    }
}
