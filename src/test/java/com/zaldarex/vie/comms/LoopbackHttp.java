package com.zaldarex.vie.comms;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A loopback HTTP server for the tests: records every request and answers each with the reply the test gives.
 */
public final class LoopbackHttp implements AutoCloseable {

    public static final class Request {
        public final String method;
        public final String path;
        public final byte[] body;

        Request(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    public static final class Reply {
        final int status;
        final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Gives the reply to a request. */
    public interface Replies {
        Reply reply(Request request) throws IOException;
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    public LoopbackHttp(Replies replies) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestBody().readAllBytes());
            synchronized (requests) {
                requests.add(request);
            }
            Reply reply = replies.reply(request);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
            exchange.close();
        });
        server.start();
    }

    /** The base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Waits up to the timeout until at least count requests match, and returns those that do. */
    public List<Request> await(Predicate<Request> match, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<Request> found = new ArrayList<>();
            synchronized (requests) {
                for (Request r : requests) {
                    if (match.test(r)) {
                        found.add(r);
                    }
                }
            }
            if (found.size() >= count || System.currentTimeMillis() > deadline) {
                return found;
            }
            Thread.sleep(50);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
