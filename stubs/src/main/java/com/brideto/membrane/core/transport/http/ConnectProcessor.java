// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.transport.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

/**
 * Takes over a CONNECT request on a router's plain port: it gets the client's streams and the
 * requested "host:port", writes its own answer, and owns the connection from then on.
 */
public interface ConnectProcessor {
    void process(InputStream clientIn, OutputStream clientOut, String hostPort) throws GeneralSecurityException, IOException;
}
