/*
 * Pairs a routing activity id with the TCP endpoint to send to. Callers get a fresh endpoint on
 * each call, while equals and hashCode compare the stored id and endpoint, so instances can serve
 * as keys or set members.
 */
package com.zaldarex.proxy.http.routing;

import com.zaldarex.proxy.tcp.TCPEndpoint;

/**
 * A destination together with the id of the routing activity it belongs to.
 */
public class ActivityDestination {

    private final String activityId;
    private final TCPEndpoint endpoint;

    public ActivityDestination(String activityId, TCPEndpoint endpoint) {
        this.activityId = activityId;
        this.endpoint = endpoint;
    }

    public String getActivityId() {
        return activityId;
    }

    /**
     * Returns a copy: TCPEndpoint.changeEndpoint fills in a missing port on the endpoint it is given.
     */
    public TCPEndpoint getEndpoint() {
        // Built from host and port alone, so a change a caller makes to the returned endpoint
        // leaves this destination's endpoint, and its hash, unchanged.
        return new TCPEndpoint(endpoint.host, endpoint.port);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((activityId == null) ? 0 : activityId.hashCode());
        result = prime * result + ((endpoint == null) ? 0 : endpoint.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals an
        // ActivityDestination, even with the same fields.
        if (obj == null || getClass() != obj.getClass())
            return false;
        ActivityDestination other = (ActivityDestination) obj;
        return (activityId == null ? other.activityId == null : activityId.equals(other.activityId))
                && (endpoint == null ? other.endpoint == null : endpoint.equals(other.endpoint));
    }

    @Override
    public String toString() {
        return "ActivityDestination [activityId=" + activityId + ", endpoint=" + endpoint + "]";
    }
}
