// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core;

import com.brideto.membrane.core.exchange.Exchange;
import com.brideto.membrane.core.http.Body;
import com.brideto.membrane.core.http.Header;
import com.brideto.membrane.core.http.Request;
import com.brideto.membrane.core.http.Response;
import com.brideto.membrane.core.interceptor.AbstractInterceptor;
import com.brideto.membrane.core.interceptor.Outcome;
import com.brideto.membrane.core.rules.ProxyRule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Serves one client connection: each request becomes an Exchange that runs through the
 * interceptors and is forwarded to its first destination; the connection is kept alive as HTTP/1.1
 * allows. CONNECT goes to the router's ConnectProcessor, or is tunnelled.
 */
class HttpServerHandler implements Runnable {
    /** Server header of the router's own error responses; MembraneExchangeProxy looks for it. */
    private static final String SERVER = "Membrane-Monitor 1.6.5";
    private final HttpRouter router;
    private final ProxyRule rule;
    private final Socket socket;
    private final Configuration configuration;

    HttpServerHandler(HttpRouter router, ProxyRule rule, Socket socket) {
        this.router = router;
        this.rule = rule;
        this.socket = socket;
        this.configuration = router.getConfigurationManager().getConfiguration();
    }

    @Override
    public void run() {
        boolean handedOver = false;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (String line = HttpCodec.readLine(in); line != null; line = HttpCodec.readLine(in)) {
                String[] requestLine = line.split(" ");
                if (requestLine.length != 3) {
                    continue;
                }
                Request request = new Request(requestLine[0], requestLine[1]);
                request.setVersion(versionOf(requestLine[2]));
                request.setHeader(HttpCodec.readHeader(in));
                if ("100-continue".equalsIgnoreCase(request.getHeader().getFirstValue("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                try {
                    request.setBody(HttpCodec.readBody(in, request.getHeader(), false, configuration.readControllerFactory, true));
                } catch (IOException e) {
                    // The rest of the request cannot be told from the next one, so the connection ends.
                    write(out, request, errorResponse(e));
                    return;
                }
                Exchange exc = new Exchange(request, socket.getInetAddress().getHostAddress());
                boolean proceed;
                try {
                    proceed = handleRequest(exc);
                } catch (Exception e) {
                    proceed = false;
                    exc.setResponse(errorResponse(e));
                }
                if (proceed && request.isCONNECTRequest()) {
                    handedOver = connect(exc, in, out);
                    return;
                }
                write(out, request, exc.getResponse());
                if (!keepAlive(request, exc.getResponse())) {
                    return;
                }
            }
        } catch (Exception e) {
            // The client has gone, or a CONNECT could not be handed over; the connection ends.
        } finally {
            if (!handedOver) {
                close(socket);
            }
        }
    }

    /**
     * Runs the interceptors on the request; on CONTINUE forwards it (except CONNECT, left to the
     * caller) and runs them on the response. False when an interceptor aborted with its response.
     */
    private boolean handleRequest(Exchange exc) throws Exception {
        List<AbstractInterceptor> interceptors = router.getTransport().getInterceptors();
        for (AbstractInterceptor interceptor : interceptors) {
            if (interceptor.handleRequest(exc) == Outcome.ABORT) {
                return false;
            }
        }
        if (exc.getRequest().isCONNECTRequest()) {
            return true;
        }
        try {
            exc.setResponse(forward(exc));
        } catch (Exception e) {
            exc.setResponse(errorResponse(e));
        }
        for (int i = interceptors.size() - 1; i >= 0; i--) {
            interceptors.get(i).handleResponse(exc);
        }
        return true;
    }

    private Response forward(Exchange exc) throws Exception {
        Request request = exc.getRequest();
        Target target = new Target(exc.getDestinations().get(0), request.getHeader().getHost(), rule.isOutboundTLS());
        boolean viaProxy = !exc.isOnwardProxySuppressed() && configuration.proxies(target.host);
        try (Socket connection = open(target.host, target.port, target.tls, viaProxy)) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            boolean plainViaProxy = viaProxy && !target.tls;
            boolean hasBody = HttpCodec.isChunked(request.getHeader()) || request.getHeader().getContentLength() >= 0;
            HttpCodec.write(out, request.getMethod() + " " + (plainViaProxy ? target.absolute : target.path) + " HTTP/" + request.getVersion(),
                    request.getHeader(), request.getBody(), hasBody, plainViaProxy ? configuration.proxyAuthorization() : null);

            String[] statusLine;
            Header header;
            do {
                // Interim 1xx responses are skipped.
                statusLine = HttpCodec.requireLine(in).split(" ", 3);
                header = HttpCodec.readHeader(in);
            } while (statusLine[1].startsWith("1") && !statusLine[1].equals("101"));
            Response response = new Response();
            response.setVersion(versionOf(statusLine[0]));
            response.setStatusCode(Integer.parseInt(statusLine[1]));
            response.setStatusMessage(statusLine.length > 2 ? statusLine[2] : "");
            response.setHeader(header);
            if (hasResponseBody(request, response)) {
                response.setBody(HttpCodec.readBody(in, header, true, configuration.readControllerFactory, false));
            }
            return response;
        }
    }

    private Socket open(String host, int port, boolean tls, boolean viaProxy) throws Exception {
        Socket connection = configuration.connect(host, port, viaProxy, tls);
        try {
            return tls ? configuration.startTLS(connection, host, port) : connection;
        } catch (Exception e) {
            close(connection);
            throw e;
        }
    }

    /**
     * Hands a CONNECT to the ConnectProcessor, which then owns the client connection (true), or
     * tunnels it to its host:port through the onward proxy when that applies.
     */
    private boolean connect(Exchange exc, InputStream in, OutputStream out) throws Exception {
        String hostPort = exc.getRequest().getUri();
        if (router.connectProcessor != null) {
            router.connectProcessor.process(in, socket.getOutputStream(), hostPort);
            return true;
        }
        Target target = new Target("https://" + hostPort, null, true);
        Socket upstream;
        try {
            upstream = configuration.connect(target.host, target.port, configuration.proxies(target.host), true);
        } catch (IOException e) {
            write(out, exc.getRequest(), errorResponse(e));
            return false;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        router.executor.execute(() -> {
            try {
                in.transferTo(upstream.getOutputStream());
                upstream.shutdownOutput();
            } catch (IOException e) {
                close(upstream);
            }
        });
        try {
            upstream.getInputStream().transferTo(socket.getOutputStream());
        } finally {
            close(upstream);
        }
        return false;
    }

    private void write(OutputStream out, Request request, Response response) throws IOException {
        HttpCodec.write(out, "HTTP/" + response.getVersion() + " " + response.getStatusCode() + " " + response.getStatusMessage(),
                response.getHeader(), response.getBody(), hasResponseBody(request, response));
    }

    private static boolean hasResponseBody(Request request, Response response) {
        int status = response.getStatusCode();
        return !"HEAD".equals(request.getMethod()) && status >= 200 && status != 204 && status != 304;
    }

    private static boolean keepAlive(Request request, Response response) {
        String requested = request.getHeader().getFirstValue("Connection");
        if ("close".equalsIgnoreCase(requested) || "close".equalsIgnoreCase(response.getHeader().getFirstValue("Connection"))) {
            return false;
        }
        return !"1.0".equals(request.getVersion()) || "keep-alive".equalsIgnoreCase(requested);
    }

    /** The 500 the router gives when a message cannot be read or forwarded: its reason is the error. */
    private static Response errorResponse(Exception e) {
        String message = (e.getMessage() != null ? e.getMessage() : e.toString()).replaceAll("[\r\n]+", " ");
        Response response = new Response();
        response.setStatusCode(500);
        response.setStatusMessage(message);
        response.setErrorMessage(message);
        Header header = new Header();
        header.add("Server", SERVER);
        header.setContentType("text/html;charset=utf-8");
        response.setHeader(header);
        response.setBody(new Body("<h2>500 Internal Server Error</h2>" + message));
        return response;
    }

    private static String versionOf(String protocol) {
        return protocol.startsWith("HTTP/") ? protocol.substring(5) : protocol;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Host, port and request target of a destination: absolute ("http://h:p/x") or, taking the
     * host from the Host header, origin-form ("/x"). TLS for https or an outbound-TLS rule.
     */
    private static class Target {
        final String host;
        final int port;
        final boolean tls;
        final String path;
        final String absolute;

        Target(String destination, String hostHeader, boolean outboundTLS) throws IOException {
            int schemeEnd = destination.indexOf("://");
            String scheme = outboundTLS ? "https" : "http";
            String rest;
            if (schemeEnd > 0 && !destination.startsWith("/")) {
                scheme = destination.substring(0, schemeEnd).toLowerCase();
                rest = destination.substring(schemeEnd + 3);
            } else if (hostHeader != null) {
                rest = hostHeader + destination;
            } else {
                throw new IOException("No host for destination " + destination);
            }
            int pathStart = rest.length();
            for (char c : new char[] {'/', '?'}) {
                pathStart = rest.indexOf(c) >= 0 ? Math.min(pathStart, rest.indexOf(c)) : pathStart;
            }
            String authority = rest.substring(0, pathStart);
            path = rest.startsWith("/", pathStart) ? rest.substring(pathStart) : "/" + rest.substring(pathStart);
            absolute = scheme + "://" + authority + path;
            authority = authority.substring(authority.lastIndexOf('@') + 1);
            tls = outboundTLS || "https".equals(scheme);
            int colon = authority.lastIndexOf(':');
            boolean hasPort = colon > authority.lastIndexOf(']');
            host = (hasPort ? authority.substring(0, colon) : authority).replace("[", "").replace("]", "");
            port = hasPort ? Integer.parseInt(authority.substring(colon + 1)) : tls ? 443 : 80;
        }
    }
}
