/*
 * Drives the HTTP and HTTPS proxy end to end: the class setup writes a registration.xml, serves a
 * rule set from the LoopbackPeers control server, starts HTTPProxy, then starts a TLS origin whose
 * certificate is forged by the proxy's own CA. Each test sends requests through a proxy port with
 * HttpURLConnection or a raw socket. Each echo origin answers with its name, so the second word of
 * an answer tells which rule, if any, routed the request. Recorded events and rule deletions are
 * checked through the requests the control server received. All tests share one proxy and one rule
 * set, so a test that changes the rules changes them for the tests after it.
 */
package com.zaldarex.proxy.http;

import static com.zaldarex.proxy.tcp.LoopbackPeers.freePort;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaldarex.proxy.https.CertificateSupport;
import com.zaldarex.proxy.tcp.LoopbackPeers;
import com.zaldarex.vie.comms.LoopbackHttp;
import com.zaldarex.vie.comms.LoopbackHttp.Reply;
import com.zaldarex.vie.comms.LoopbackHttp.Request;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP and HTTPS proxy jobs, run through HTTPProxy as Main starts it: registration.xml on the
 * classpath, rules from a loopback control server, clients using the proxy ports, loopback origins.
 */
public class HTTPProxyTest {
    /**
     * Closed in stop. Tests may add servers of their own to it.
     */
    private static final List<AutoCloseable> servers = new ArrayList<>();
    private static LoopbackPeers peers;
    /**
     * httpPort and httpsPort are the proxy's listeners. origin is the "live" echo server that
     * unrouted requests reach, upstream is the echo server named as the chained proxy, and tls is
     * the HTTPS origin.
     */
    private static int httpPort, httpsPort, origin, upstream, tls;
    private static File registration;
    private static HTTPProxy proxy;
    private static SSLContext clientTLS;

    @BeforeClass
    public static void startProxy() throws Exception {
        peers = new LoopbackPeers();
        httpPort = freePort();
        httpsPort = freePort();
        // Each echo server answers "name method path body", so a response shows which server
        // handled the request.
        origin = echo("live");
        int stub1 = echo("stub1"), stub2 = echo("stub2");
        upstream = echo("upstream");
        // Bound to port 0 now so that its port can go into the "tls" stub rule. It starts only
        // after the proxy's CA is available to forge its certificate.
        HttpsServer tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls = tlsServer.getAddress().getPort();
        // TCP proxy rules, served to both proxies, for the same host and port as the HTTP origin
        String live = "type: AND first_condition { type: HOST string_condition: '127.0.0.1' }"
                + " second_condition { type: PORT int_condition: " + origin + " }";
        // The proxyAddress connection property. rulesOfTopLevelTcpOnlyConditionsMatchNoRequest
        // expects that a rule whose top-level condition is this property routes no HTTP request.
        String property = "type: CONNECTION_PROPERTY property_name: 'proxyAddress' string_condition: '127.0.0.1:1'";
        // The "and" and "hdr" rules share the /and prefix and differ only in header. The tcpRule
        // entries match the live origin's host and port, yet the tests expect such requests to
        // reach "live". "rec-down" records to a port that was free when probed, so nothing answers
        // there.
        peers.setConfiguration(TextFormat.parse("observation_level: 1"
                + stub("rr", "type: URL_PREFIX string_condition: '/rr'", stub1, stub2)
                + stub("url", "type: URL string_condition: '/url/exact'", stub1)
                + stub("sub", "type: URL_PREFIX string_condition: '/prefix' property_name: 'Only subpaths'", stub1)
                + stub("tpl", "type: URL_TEMPLATE string_condition: '/tpl/{id}/a+b'", stub1)
                + stub("tpl2", "type: URL_TEMPLATE string_condition: '/tpl2/{id}'", stub2)
                + stub("and", "type: AND first_condition { type: URL_PREFIX string_condition: '/and' }"
                        + " second_condition { type: HEADER header_name: 'X-Route' string_condition: 'yes' }", stub1)
                + stub("hdr", "type: AND first_condition { type: URL_PREFIX string_condition: '/and' }"
                        + " second_condition { type: HEADER header_name: 'X-Other' string_condition: 'yes' }", stub2)
                + stub("or", "type: OR first_condition { type: METHOD string_condition: 'PUT' }"
                        + " second_condition { type: URL string_condition: '/or' }", stub1)
                + stub("not", "type: AND first_condition { type: URL_PREFIX string_condition: '/not' }"
                        + " second_condition { type: NOT first_condition { type: METHOD string_condition: 'DELETE' } }", stub1)
                + stub("host", "type: HOST string_condition: 'api.invalid'", stub1)
                + stub("tls", "type: HOST string_condition: 'secure.invalid'", tls)
                + tcpRule("stubs", "type: AND first_condition { " + property + " } second_condition { " + live + " }")
                + tcpRule("stubs", live)
                + tcpRule("recorders", "type: AND first_condition { " + live + " } second_condition { " + property + " }")
                + tcpRule("recorders", property) + stub("tcp-only", property, stub2)
                + recorder("rec-up", "/rec", peers.recorderUrl())
                + recorder("rec-down", "/lost", "http://127.0.0.1:" + freePort() + "/recorder"),
                Proxy.Configuration.class).toBuilder());
        // The test CA key store serves as the https-proxy key store, the platform trust store and
        // the client's trust source.
        String keyStore = new File(HTTPProxyTest.class.getResource("/test-ca.p12").toURI()).getPath();
        registration = new File(new File(HTTPProxyTest.class.getResource("/").toURI()), "registration.xml");
        // maxChunkedReadTime='1' is what slowChunkedBodyIsCutOff relies on. hostFilter='localhost'
        // is what chainedProxyTakesTheHostsOfItsFilter relies on. statistics initial-state 'on' is
        // what the observation test relies on.
        Files.write(registration.toPath(), String.format("<registration>"
                + "<server base-url='%s'/><statistics initial-state='on'/>"
                + "<http-proxy port='%d' bind-address='127.0.0.1' maxChunkedReadTime='1'>"
                + "<proxy host='127.0.0.1' port='%d' hostFilter='localhost'/></http-proxy>"
                + "<https-proxy port='%d' keyStoreFile='%s' keyStoreType='PKCS12' keyStoreAlias='ca'"
                + " keyStorePassword='changeit' signingAlgorithm='SHA256withRSA'/></registration>",
                peers.control.url(), httpPort, upstream, httpsPort, keyStore).getBytes(UTF_8));

        // Set before the proxy is constructed, and cleared in stop, so it applies only to this
        // class's proxy.
        System.setProperty("zaldarex.serverpoller.waitForRules", "20000");
        // the proxy trusts TLS origins through the platform trust store, as a user sets it
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        proxy = new HTTPProxy();
        // Setup fails for the whole class unless init reports success.
        assertTrue(proxy.init(null, null));
        proxy.start();

        // the TLS origin presents a certificate for localhost and 127.0.0.1 from the proxy's CA
        CertificateSupport cs = proxy.getCertificateSupport();
        // Loading with null creates an empty in-memory key store. The chain lists the forged
        // localhost leaf first and the CA certificate after it.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("tls", cs.getKey(), new char[0], new Certificate[] {
                cs.forgeCert("localhost", Arrays.asList("localhost"), Arrays.asList("127.0.0.1")), cs.getCert()});
        // The empty password matches the one given to setKeyEntry. Otherwise the key could not be
        // recovered.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext serverTLS = SSLContext.getInstance("TLS");
        // No trust managers are given, so this server does not authenticate its clients.
        serverTLS.init(kmf.getKeyManagers(), null, null);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(serverTLS));
        // The handler echoes the raw request URI, query included. That lets the HTTPS test check
        // that an encoded path and a query pass through unchanged.
        tlsServer.createContext("/", ex -> {
            byte[] answer = ("tls " + ex.getRequestMethod() + " " + ex.getRequestURI()).getBytes(UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        tlsServer.start();
        // Wrapped as an AutoCloseable so that stop closes it together with the echo servers.
        servers.add(() -> tlsServer.stop(0));

        // The client trusts only the test CA, so an HTTPS call succeeds only if the proxy presents
        // a certificate that this CA signed.
        KeyStore ca = KeyStore.getInstance("PKCS12");
        ca.load(HTTPProxyTest.class.getResourceAsStream("/test-ca.p12"), "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ca);
        clientTLS = SSLContext.getInstance("TLS");
        clientTLS.init(null, tmf.getTrustManagers(), null);
    }

    @AfterClass
    public static void stop() throws Exception {
        proxy.stop();
        // The system properties are cleared so that later test classes in the same JVM do not
        // inherit the trust store or the wait setting.
        System.clearProperty("zaldarex.serverpoller.waitForRules");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        for (AutoCloseable server : servers) {
            server.close();
        }
        peers.close();
        registration.delete();
    }

    @Test
    public void forwardsGetAndPostAndRefusesRequestsToItself() throws Exception {
        // The expected text shows the echo path without the query. An empty body leaves a trailing
        // space after the path.
        assertEquals("200 live GET /a/b ", call(httpPort, "GET", "http://127.0.0.1:" + origin + "/a/b?x=1", null));
        assertEquals("200 live POST /form posted", call(httpPort, "POST", "http://127.0.0.1:" + origin + "/form", "posted"));
        // A request whose target is the proxy's own port must be refused with 403 rather than
        // looped back into the proxy.
        assertTrue(call(httpPort, "GET", "http://localhost:" + httpPort + "/", null).startsWith("403 "));
    }

    @Test
    public void rulesOfTopLevelTcpOnlyConditionsMatchNoRequest() throws Exception {
        // "/tcp-only" could match only the property stub, and "live" shows that the stub did not
        // apply. The next line proves the rules were loaded; without it, "live" could simply mean
        // that no rules had arrived yet.
        assertEquals("live", answerer("GET", "http://127.0.0.1:" + origin + "/tcp-only"));
        assertEquals("stub1", answerer("GET", "http://127.0.0.1:" + origin + "/url/exact"));
    }

    @Test
    public void stubRuleSendsRequestsRoundRobin() throws Exception {
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            answers.add(answerer("GET", "http://127.0.0.1:" + origin + "/rr/x"));
        }
        // The two destinations alternate. The first pick may be either one, so both orders pass.
        assertTrue(answers.toString(), answers.equals(Arrays.asList("stub1", "stub2", "stub1", "stub2"))
                || answers.equals(Arrays.asList("stub2", "stub1", "stub2", "stub1")));
    }

    @Test
    public void conditionsSelectTheRequestsToRoute() throws Exception {
        String o = "http://127.0.0.1:" + origin;
        assertEquals("stub1", answerer("GET", o + "/url/exact"));
        // URL matches the exact path only, so a longer path falls through to the live origin.
        assertEquals("live", answerer("GET", o + "/url/exact/more"));
        // With property 'Only subpaths', the prefix itself does not match, but a path below it
        // does.
        assertEquals("live", answerer("GET", o + "/prefix"));
        assertEquals("stub1", answerer("GET", o + "/prefix/x"));
        // In the template, '+' is taken literally, so "/a+b" matches and "/ab" does not.
        assertEquals("stub1", answerer("GET", o + "/tpl/7/a+b"));
        assertEquals("live", answerer("GET", o + "/tpl/7/ab"));
        assertEquals("stub2", answerer("GET", o + "/tpl2/7"));
        assertEquals("stub1", answerer("GET", o + "/and", "X-Route", "yes"));
        assertEquals("live", answerer("GET", o + "/and", "X-Route", "no"));
        // A header value of a lone quote must not match 'yes' nor break the HEADER condition.
        assertEquals("live", answerer("GET", o + "/and", "X-Route", "\""));
        assertEquals("stub2", answerer("GET", o + "/and", "X-Other", "yes"));
        // The OR rule matches on method alone for any path, and on the exact URL "/or" for GET.
        assertEquals("stub1", answerer("PUT", o + "/put"));
        assertEquals("stub1", answerer("GET", o + "/or"));
        assertEquals("live", answerer("GET", o + "/orx"));
        assertEquals("stub1", answerer("GET", o + "/not"));
        // The NOT branch excludes DELETE, so the AND fails and the live origin answers.
        assertEquals("live", answerer("DELETE", o + "/not"));
        // The host cannot be resolved, so this answer can come only from the HOST rule's stub. The
        // path in the answer shows the request was forwarded whole.
        assertEquals("200 stub1 GET /h ", call(httpPort, "GET", "http://api.invalid/h", null));
    }

    @Test
    public void recordsRequestAndResponseAndSuspendsRuleWhenRecorderIsDown() throws Exception {
        assertEquals("200 live POST /rec/1 body", call(httpPort, "POST", "http://127.0.0.1:" + origin + "/rec/1", "body"));
        // Each exchange yields separate request and response events at the recorder URL. The
        // response event carries the origin's body and the status code as the text "200".
        Proxy.HTTPRecordedEvent request = recorded(e -> e.getRequest().getRequestURI().equals("/rec/1"));
        assertEquals("POST body", request.getRequest().getMethod() + " " + request.getBody().toStringUtf8());
        Proxy.HTTPRecordedEvent response = recorded(e -> e.getBody().toStringUtf8().equals("live POST /rec/1 body"));
        assertEquals("200", response.getResponse().getStatusCode());

        // "rec-down" records to a port with no listener. The test expects the proxy to send the
        // control server a DELETE for that rule's rulebase path within 20 s.
        call(httpPort, "GET", "http://127.0.0.1:" + origin + "/lost", null);
        assertFalse(peers.control.await(r -> r.method.equals("DELETE") && r.path.endsWith("rest/proxy/rulebase/rec-down"),
                1, 20000).isEmpty());
    }

    @Test
    public void recorderThatClosesItsIdleConnectionGetsTheNextEventsAndTheRuleStays() throws Exception {
        // A recorder that answers each event on the keep-alive connection and closes it after half a second idle.
        java.net.ServerSocket recorder = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        servers.add(recorder);
        List<Proxy.HTTPRecordedEvent> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread acceptor = new Thread(() -> {
            while (!recorder.isClosed()) {
                try (Socket connection = recorder.accept()) {
                    // After 0.5 s without data, a read throws SocketTimeoutException, an
                    // IOException. Try-with-resources then closes the connection, which is the
                    // idle close this test needs.
                    connection.setSoTimeout(500);
                    InputStream in = new java.io.BufferedInputStream(connection.getInputStream());
                    while (true) {
                        StringBuilder head = new StringBuilder();
                        // Reads the head byte by byte up to the blank line. Casting each byte to
                        // char is enough for ASCII headers.
                        while (head.indexOf("\r\n\r\n") < 0) {
                            int b = in.read();
                            if (b < 0) {
                                throw new java.io.EOFException();
                            }
                            head.append((char) b);
                        }
                        // The body length comes from Content-Length, matched without regard to
                        // case. With no such header, 0 bytes are read and an empty event is
                        // parsed.
                        java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                        byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                        events.add(Proxy.RecordedEvent.parseFrom(body).getHttpEvent());
                        // An empty 200 keeps the connection open, so the next event may arrive on
                        // it.
                        connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                    }
                } catch (java.io.IOException e) {
                    // idle, or the proxy or the recorder closed the connection
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        // the rules served so far, and one recording "/idle" requests to this recorder
        byte[] served = new URL(peers.control.url() + "rest/proxy/config/tcp-test").openStream().readAllBytes();
        peers.setConfiguration(Proxy.Configuration.parseFrom(served).toBuilder().mergeFrom(TextFormat.parse(
                recorder("rec-idle", "/idle", "http://127.0.0.1:" + recorder.getLocalPort() + "/recorder"), Proxy.Configuration.class)));

        String o = "http://127.0.0.1:" + origin;
        long end = System.currentTimeMillis() + 20000;
        // Repeats the request every 0.5 s until the new rule takes effect and the recorder
        // receives an event, giving up after 20 s.
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            assertEquals("200 live GET /idle/1 ", call(httpPort, "GET", o + "/idle/1", null));
            Thread.sleep(500);
        }
        assertFalse(events.isEmpty());
        // 1.5 s is three times the recorder's 0.5 s idle timeout, so the next event must go over a
        // new connection.
        Thread.sleep(1500); // the recorder has closed the idle connection
        assertEquals("200 live GET /idle/2 ", call(httpPort, "GET", o + "/idle/2", null));
        end = System.currentTimeMillis() + 10000;
        while (events.stream().noneMatch(e -> e.getBody().toStringUtf8().equals("live GET /idle/2 "))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(events.stream().anyMatch(e -> e.getRequest().getRequestURI().equals("/idle/2")));
        assertTrue(events.stream().anyMatch(e -> e.getBody().toStringUtf8().equals("live GET /idle/2 ")));
        // With a wait of 0, this checks at once that no DELETE for rec-idle was sent, meaning the
        // rule was not suspended.
        assertTrue(peers.control.await(r -> r.method.equals("DELETE") && r.path.endsWith("rec-idle"), 1, 0).isEmpty());
    }

    @Test
    public void chainedProxyTakesTheHostsOfItsFilter() throws Exception {
        assertEquals("upstream", answerer("GET", "http://localhost:" + origin + "/chain"));
        assertEquals("live", answerer("GET", "http://127.0.0.1:" + origin + "/chain"));
    }

    @Test
    public void httpsIsInterceptedOnBothPortsRoutedRecordedAndReencrypted() throws Exception {
        // This local origin shadows the field of the same name.
        String origin = "https://localhost:" + tls;
        // The expected URI keeps "%20" and the query, which shows the proxy forwarded the path as
        // sent.
        assertEquals("200 tls GET /a%20b/c?q=1", call(httpsPort, "GET", origin + "/a%20b/c?q=1", null));
        // For an https URL through an HTTP proxy, HttpURLConnection tunnels with CONNECT. The
        // recorded plaintext body shows the proxy intercepts TLS on the HTTP port too.
        assertEquals("200 tls POST /rec/s", call(httpPort, "POST", origin + "/rec/s", "sent"));
        assertEquals("sent", recorded(e -> e.getRequest().getRequestURI().equals("/rec/s")).getBody().toStringUtf8());
        // secure.invalid cannot be resolved, so only the "tls" stub rule can bring this request to
        // the TLS origin.
        assertEquals("200 tls GET /h", call(httpsPort, "GET", "https://secure.invalid/h", null));
    }

    @Test
    public void observationStatisticsArePosted() throws Exception {
        call(httpPort, "GET", "http://127.0.0.1:" + origin + "/seen", null);
        // The observation client posts 10 s after registration.
        List<Request> posted = peers.control.await(r -> r.path.contains("rest/proxy/observation/"), 1, 40000);
        assertTrue(new String(posted.get(0).body, UTF_8).contains("\"intercept:requests\":"));
    }

    @Test
    public void slowChunkedBodyIsCutOff() throws Exception {
        // A raw socket is used so that the body can be sent in timed pieces, which
        // HttpURLConnection would not allow.
        try (Socket client = new Socket("127.0.0.1", httpPort)) {
            client.setSoTimeout(10000);
            OutputStream out = client.getOutputStream();
            out.write(("POST http://127.0.0.1:" + origin + "/slow HTTP/1.1\r\nHost: 127.0.0.1:" + origin
                    + "\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nslow\r\n").getBytes(UTF_8));
            out.flush();
            // 2.5 s between chunks exceeds the 1 s maxChunkedReadTime in registration.xml.
            Thread.sleep(2500);
            out.write("4\r\nbody\r\n0\r\n\r\n".getBytes(UTF_8));
            // readNBytes stops at 200 bytes or at end of stream, whichever comes first.
            String answer = new String(client.getInputStream().readNBytes(200), UTF_8);
            assertTrue(answer, answer.contains("Maximum allowed read time of 1 seconds"));
        }
    }

    /** @return the first recorded HTTP event that matches, waiting up to 10 s for it */
    private static Proxy.HTTPRecordedEvent recorded(Predicate<Proxy.HTTPRecordedEvent> match) throws Exception {
        // Waits up to 10 s for one matching request to a path ending in "recorder".
        List<Request> found = peers.control.await(r -> r.path.endsWith("recorder") && match.test(event(r)), 1, 10000);
        assertFalse(found.isEmpty());
        return event(found.get(0));
    }

    /**
     * Turns the checked parse exception into an unchecked one so that this can be called inside
     * predicates.
     */
    private static Proxy.HTTPRecordedEvent event(Request request) {
        try {
            return Proxy.RecordedEvent.parseFrom(request.body).getHttpEvent();
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String answerer(String method, String url, String... headers) throws Exception {
        // The answer "200 stub1 GET /x " splits so that index 1 holds the echo server's name.
        return call(httpPort, method, url, null, headers).split(" ")[1];
    }

    /** @return the status code, a space and the body of the answer to a request sent through the proxy */
    private static String call(int proxyPort, String method, String url, String body, String... headers) throws Exception {
        // The proxy is given per connection, so only this request goes through it.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        if (c instanceof HttpsURLConnection) {
            ((HttpsURLConnection) c).setSSLSocketFactory(clientTLS.getSocketFactory());
        }
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        // Headers come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        // For 400 and above, the body is in the error stream, which may be null. In that case a
        // 403 gives "403 ".
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), UTF_8));
    }

    /**
     * Builds one stub rule in protobuf text format with an http_activity holding one destination
     * per port. Passing two ports gives round-robin routing.
     */
    private static String stub(String id, String condition, int... ports) {
        StringBuilder rule = new StringBuilder(" stubs { condition { " + condition + " } activities { http_activity { id: '" + id + "'");
        for (int port : ports) {
            rule.append(" destinations { host: '127.0.0.1' port: ").append(port).append(" }");
        }
        return rule.append(" } } }").toString();
    }

    /**
     * Routes and records to port 1 on loopback, so an HTTP request caught by such a rule could not
     * reach the live origin.
     */
    private static String tcpRule(String list, String condition) {
        return " " + list + " { condition { " + condition + " } activities { routing_activity { id: 'tcp'"
                + " destinations { host: '127.0.0.1' port: 1 } } recording { id: 'tcp' url: 'http://127.0.0.1:1/' } } }";
    }

    /**
     * A recorder rule that sends events for paths under the prefix to the given URL.
     */
    private static String recorder(String id, String prefix, String url) {
        return " recorders { condition { type: URL_PREFIX string_condition: '" + prefix + "' }"
                + " activities { recording { id: '" + id + "' url: '" + url + "' } } }";
    }

    /** A loopback origin answering "name method path body". */
    private static int echo(String name) throws Exception {
        // Each server is added to servers so that stop closes it. Its port is taken from the URL
        // the server reports.
        LoopbackHttp server = new LoopbackHttp(r -> new Reply(200,
                (name + " " + r.method + " " + r.path + " " + new String(r.body, UTF_8)).getBytes(UTF_8)));
        servers.add(server);
        return URI.create(server.url()).getPort();
    }
}
