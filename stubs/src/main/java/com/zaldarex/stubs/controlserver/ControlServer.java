/*
 * A plain stand-in for the control server, for running and trying the proxy here (the real server cannot be had).
 * It answers only the proxy's own calls, on localhost: registration, configuration polls (the rules come from a
 * Proxy.Configuration in protobuf text format, re-read when the file changes), observations, remote log events,
 * rule suspension and rule-base commands; and it serves recorder URLs (/recorder/...) that print the recorded
 * events posted to them. It prints what arrives. It is not part of the proxy.
 *
 * Usage: ControlServer [port [rules-file]]; the port defaults to the one in the shipped registration.xml.
 */
package com.zaldarex.stubs.controlserver;

import com.google.protobuf.TextFormat;
import com.ibm.zaldarex.logging.net.protobuf.LogEventMessages;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldarex.vie.comms.logger.Logger;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The requests are handled one at a time on the HTTP server's own thread, so the state needs no locking.
 */
public class ControlServer {

    static final int DEFAULT_PORT = 7819;

    private static final TextFormat.Printer PRINTER = TextFormat.printer().escapingNonAscii(false);

    private final Path rulesFile;
    private FileTime rulesFileTime;
    private Proxy.Configuration rules = Proxy.Configuration.getDefaultInstance();
    /** Activity ids suspended through DELETE rest/proxy/rulebase/{id}, until the rules file changes. */
    private final Set<String> suspended = new HashSet<>();
    private Proxy.Configuration served;
    /** Proxy id -> last_updated of the configuration it last took. */
    private final Map<String, Long> proxies = new HashMap<>();
    /** Proxy id -> initial_observation_level of its registration, served where the rules file sets no observation_level. */
    private final Map<String, Integer> observationLevels = new HashMap<>();

    ControlServer(final Path rulesFile) throws IOException {
        this.rulesFile = rulesFile;
        changed();
        configuration();
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final ControlServer controlServer = new ControlServer(args.length > 1 ? Paths.get(args[1]) : null);
        // A recorder keeps its connections open: the proxy's dispatcher keeps one per recorder URL and takes a failed
        // write as the recorder gone. The JDK server closes a connection idle for this many seconds (default 30).
        System.setProperty("sun.net.httpserver.idleInterval", String.valueOf(Integer.MAX_VALUE));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", controlServer::handle);
        server.start();
        print("control server stand-in on http://localhost:" + port + "/ (any path before rest/), recorders at http://localhost:"
                + port + "/recorder/<name>, rules " + (args.length > 1 ? args[1] : "none"));
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = in.readAllBytes();
            // The base URL of registration.xml may have a path of its own, e.g. http://localhost:7819/ctl/
            final String call = path.contains("/rest/") ? path.substring(path.indexOf("/rest/") + 1) : "";
            final String id = call.substring(call.lastIndexOf('/') + 1);
            byte[] reply = null;
            String error = null;
            if (path.startsWith("/recorder/")) {
                printRecordedEvent(exchange, Proxy.RecordedEvent.parseFrom(body));
            } else if (call.equals("rest/proxy/register") && method.equals("POST")) {
                reply = register(Proxy.Registration.parseFrom(body)).toByteArray();
            } else if (call.startsWith("rest/proxy/config/") && !id.isEmpty() && (method.equals("GET") || method.equals("POST"))) {
                reply = configuration(id).toByteArray();
            } else if (call.startsWith("rest/proxy/observation/") && method.equals("POST")) {
                print("observation " + id + " " + new String(body, StandardCharsets.UTF_8).replace('\n', ' '));
            } else if (call.equals("rest/container/log/") && method.equals("POST")) {
                print("log " + PRINTER.shortDebugString(Logger.LogEvent.parseFrom(body)));
            } else if (call.equals("rest/logging/") && method.equals("POST")) {
                final LogEventMessages.LogEventSet set = LogEventMessages.LogEventSet.parseDelimitedFrom(new ByteArrayInputStream(body));
                set.getEventsList().forEach(event -> print("logging " + PRINTER.shortDebugString(event)));
            } else if (call.equals("rest/proxy/rulebase") && method.equals("POST")) {
                reply = command(Proxy.Command.parseFrom(body)).toByteArray();
            } else if (call.startsWith("rest/proxy/rulebase/") && method.equals("DELETE")) {
                if (!suspend(id)) {
                    error = "no activity " + id;
                }
            } else if (call.startsWith("rest/proxy/rulebase/") && method.equals("GET")) {
                // The rule exists while one of its activities is served; 404 tells RuleBaseCommunicatorImpl.onDelete it is gone.
                if (activityIds(configuration()).contains(id)) {
                    reply = response(id).toByteArray();
                } else {
                    error = "no rule " + id;
                }
            } else {
                error = "not a control server call: " + method + " " + path;
            }
            if (error != null) {
                sendError(exchange, 404, error);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // -1: no body (0 would mean a chunked body of unknown length)
                exchange.sendResponseHeaders(200, reply == null || reply.length == 0 ? -1 : reply.length);
                if (reply != null && reply.length > 0) {
                    exchange.getResponseBody().write(reply);
                }
            }
        } catch (final Exception e) {
            print("failed: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
            sendError(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    /**
     * The proxy's InvalidObjectException reads the error body as text/plain, and needs one.
     */
    private static void sendError(final HttpExchange exchange, final int status, final String error) throws IOException {
        final byte[] message = error.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, message.length);
        exchange.getResponseBody().write(message);
    }

    /**
     * A first registration gets a new id; the heartbeats echo the last answer, so they keep theirs. The log_level
     * is the registration's own.
     */
    private Proxy.Registration register(final Proxy.Registration registration) {
        if (!registration.getId().isEmpty()) {
            proxies.putIfAbsent(registration.getId(), 0L);
            observationLevels.put(registration.getId(), registration.getInitialObservationLevel());
            return registration;
        }
        final Proxy.Registration answer = registration.toBuilder().setId(UUID.randomUUID().toString())
                .setLogLevel(registration.getLogLevel()).build();
        proxies.put(answer.getId(), 0L);
        observationLevels.put(answer.getId(), answer.getInitialObservationLevel());
        print("register " + PRINTER.shortDebugString(answer));
        return answer;
    }

    private Proxy.Configuration configuration(final String proxyId) throws IOException {
        Proxy.Configuration configuration = configuration();
        // The proxy applies the level of every configuration it takes, so a file without one keeps the registered level.
        if (!configuration.hasObservationLevel()) {
            configuration = configuration.toBuilder().setObservationLevel(observationLevels.getOrDefault(proxyId, 0)).build();
        }
        final Long taken = proxies.put(proxyId, configuration.getLastUpdated());
        if (taken == null || taken != configuration.getLastUpdated()) {
            print("config " + proxyId + " takes " + PRINTER.shortDebugString(configuration));
        }
        return configuration;
    }

    /**
     * Re-reads the rules file when its modification time has changed; a file that does not parse leaves the
     * previous rules served.
     */
    private Proxy.Configuration configuration() throws IOException {
        if (rulesFile != null) {
            final FileTime time = Files.getLastModifiedTime(rulesFile);
            if (!time.equals(rulesFileTime)) {
                rulesFileTime = time;
                final Proxy.Configuration.Builder builder = Proxy.Configuration.newBuilder();
                try (Reader reader = Files.newBufferedReader(rulesFile)) {
                    TextFormat.merge(reader, builder);
                    rules = builder.build();
                    suspended.clear();
                    changed();
                    print("rules read from " + rulesFile);
                } catch (final TextFormat.ParseException e) {
                    print("rules in " + rulesFile + " not read, the previous ones stay: " + e.getMessage());
                }
            }
        }
        return served;
    }

    /**
     * Serves the rules less the suspended activities (a rule left with none is dropped), with a last_updated
     * that rises on every change.
     */
    private void changed() {
        final long lastUpdated = Math.max(System.currentTimeMillis(), served == null ? 0 : served.getLastUpdated() + 1);
        served = rules.toBuilder().setLastUpdated(lastUpdated).clearRecorders().clearStubs()
                .addAllRecorders(withoutSuspended(rules.getRecordersList())).addAllStubs(withoutSuspended(rules.getStubsList())).build();
    }

    private List<Proxy.Rule> withoutSuspended(final List<Proxy.Rule> rules) {
        final List<Proxy.Rule> kept = new ArrayList<>();
        for (final Proxy.Rule rule : rules) {
            final Proxy.Rule keptRule = withoutSuspended(rule);
            if (keptRule.getActivitiesCount() > 0 || rule.getActivitiesCount() == 0) {
                kept.add(keptRule);
            }
        }
        return kept;
    }

    private Proxy.Rule withoutSuspended(final Proxy.Rule rule) {
        final Proxy.Rule.Builder builder = rule.toBuilder().clearActivities();
        for (final Proxy.Activity activity : rule.getActivitiesList()) {
            if (!suspended.contains(activityId(activity))) {
                builder.addActivities(activity);
            }
        }
        return builder.build();
    }

    private static String activityId(final Proxy.Activity activity) {
        if (activity.hasRecording()) {
            return activity.getRecording().getId();
        }
        return activity.hasRoutingActivity() ? activity.getRoutingActivity().getId() : activity.getHttpActivity().getId();
    }

    private static Set<String> activityIds(final Proxy.Configuration configuration) {
        final Set<String> ids = new HashSet<>();
        for (final List<Proxy.Rule> rules : List.of(configuration.getRecordersList(), configuration.getStubsList())) {
            rules.forEach(rule -> rule.getActivitiesList().forEach(activity -> ids.add(activityId(activity))));
        }
        return ids;
    }

    /**
     * The proxy passes an activity id (ServerPoller.suspendRule); one already suspended is accepted again.
     */
    private boolean suspend(final String activityId) throws IOException {
        configuration();
        if (suspended.contains(activityId)) {
            return true;
        }
        if (!activityIds(rules).contains(activityId)) {
            print("rulebase: no activity " + activityId + " to suspend");
            return false;
        }
        suspended.add(activityId);
        changed();
        print("rulebase: activity " + activityId + " suspended, until the rules file changes");
        return true;
    }

    /**
     * A command names its requests only by id; each is answered with the number of registered proxies, all of
     * which are served the same rules.
     */
    private Proxy.Command command(final Proxy.Command command) {
        print("rulebase command " + PRINTER.shortDebugString(command));
        final Proxy.Command.Builder answer = Proxy.Command.newBuilder();
        if (command.getType() == Proxy.Command.Type.REQUESTS) {
            answer.setType(Proxy.Command.Type.RESPONSES);
            command.getRequestsList().forEach(request -> answer.addResponses(response(request.getRequestId())));
        } else {
            answer.setType(Proxy.Command.Type.RESPONSE).setResponse(response(command.getRequest().getRequestId()));
        }
        return answer.build();
    }

    private Proxy.CommandResponse response(final String requestId) {
        return Proxy.CommandResponse.newBuilder().setRequestId(requestId)
                .setProxiesAvailable(proxies.size()).setProxiesPolled(proxies.size()).build();
    }

    private static void printRecordedEvent(final HttpExchange exchange, final Proxy.RecordedEvent event) {
        final StringBuilder text = new StringBuilder("recorded at ").append(exchange.getRequestURI().getPath());
        for (final Map.Entry<String, List<String>> header : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
            if (header.getKey().toUpperCase().startsWith("X-GH-")) {
                text.append(' ').append(header.getKey()).append('=').append(String.join(",", header.getValue()));
            }
        }
        if (event.hasHttpEvent()) {
            final Proxy.HTTPRecordedEvent http = event.getHttpEvent();
            text.append("\n  HTTP ").append(http.getType()).append(' ');
            if (http.getType() == Proxy.HTTPRecordedEvent.Type.REQUEST) {
                text.append(http.getRequest().getMethod()).append(' ').append(http.getRequest().getRequestURI());
            } else {
                text.append(http.getResponse().getStatusCode()).append(' ').append(http.getResponse().getReasonPhrase());
            }
            text.append(' ').append(http.getVersion());
            for (final Proxy.HTTPRecordedEvent.HTTPHeader header : http.getHeadersList()) {
                text.append("\n  ").append(header.getName()).append(": ").append(header.getValue());
            }
            text.append("\n  body: ").append(TextFormat.escapeBytes(http.getBody()));
        }
        if (event.hasTcpRecordedEvent()) {
            final Proxy.TCPRecordedEvent tcp = event.getTcpRecordedEvent();
            text.append("\n  TCP ").append(tcp.getType());
            if (tcp.hasSourceAddress()) {
                text.append(" from ").append(tcp.getSourceAddress().getHost()).append(':').append(tcp.getSourceAddress().getPort());
            }
            if (tcp.hasDestinationAddress()) {
                text.append(" to ").append(tcp.getDestinationAddress().getHost()).append(':').append(tcp.getDestinationAddress().getPort());
            }
            if (tcp.hasDataDirection()) {
                text.append(' ').append(tcp.getDataDirection());
            }
            if (tcp.hasData()) {
                text.append(" data: ").append(TextFormat.escapeBytes(tcp.getData()));
            }
        }
        print(text.toString());
    }

    private static void print(final String text) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + text);
    }
}
