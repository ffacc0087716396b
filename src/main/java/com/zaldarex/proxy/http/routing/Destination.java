package com.zaldarex.proxy.http.routing;

import com.zaldarex.proxy.tcp.TCPEndpoint;

/**
 * A host and port, as a stub rule names them, that requests can be routed to.
 */
public class Destination {

    private final String host;
    private final String port;

    public Destination(String host, String port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The port is parsed on each call, so a non-numeric port throws NumberFormatException here
     * rather than at construction.
     */
    public TCPEndpoint getEndpoint() {
        return new TCPEndpoint(host, Integer.parseInt(port));
    }

    @Override
    public String toString() {
        // Uses the port text as given, so it works even for a port that getEndpoint cannot parse.
        return TCPEndpoint.uriString(host, port);
    }
}
