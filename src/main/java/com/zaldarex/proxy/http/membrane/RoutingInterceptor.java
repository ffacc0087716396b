/*
 * Intercepts every exchange passing through an HttpRouter. For an ordinary request it wraps the
 * exchange, refuses with a 403 any request aimed back at the proxy's own listening endpoint,
 * reports observed resources, runs the recording rules, makes a relative destination absolute, and
 * then runs the routing rules, rewriting the destination when a rule routes the request. For a
 * response it hands the exchange to the recording engine and logs routing failures, rate-limited
 * per activity. start stores the listening endpoint and then builds the router with this
 * interceptor registered; setConnectProcessor and setReadControllerFactory only take effect if
 * called before start, because createRouter reads those fields once. handleRequest dereferences
 * the endpoint stored by start, so exchanges can only be handled after start.
 */
package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.http.OnwardProxyConfigurationException;
import com.zaldarex.proxy.http.message.ExchangeProxy;
import com.zaldarex.proxy.http.observation.HTTPResource;
import com.zaldarex.proxy.http.recording.RecordingEngine;
import com.zaldarex.proxy.http.registration.HTTPProxyRegistrationFactory;
import com.zaldarex.proxy.http.routing.RoutingEngine;
import com.zaldarex.proxy.tcp.ProxyUtils;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.zaldarex.vie.comms.observation.Resource;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;
import com.ibm.zaldarex.logging.util.LoggingUtil;
import com.brideto.membrane.core.Configuration;
import com.brideto.membrane.core.HttpRouter;
import com.brideto.membrane.core.ProxyConfigurationException;
import com.brideto.membrane.core.ReadControllerFactory;
import com.brideto.membrane.core.exchange.Exchange;
import com.brideto.membrane.core.http.Body;
import com.brideto.membrane.core.http.Header;
import com.brideto.membrane.core.http.Response;
import com.brideto.membrane.core.interceptor.AbstractInterceptor;
import com.brideto.membrane.core.interceptor.Outcome;
import com.brideto.membrane.core.rules.ProxyRule;
import com.brideto.membrane.core.rules.ProxyRuleKey;
import com.brideto.membrane.core.transport.http.ConnectProcessor;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This interceptor is used to process the request and response to determine if the request
 * should be recorded and/or routed.
 */
public class RoutingInterceptor extends AbstractInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(RoutingInterceptor.class.getName());
    /**
     * Stored as the endpoint host when start gets a null or blank bind address; isProxyHost then
     * treats any local address as the proxy's own host.
     */
    private static final String BIND_ALL = "";
    private final RecordingEngine recordingEngine;
    private final RoutingEngine routingEngine;
    private final ServerLogger serverLogger;
    private final HTTPProxyRegistrationFactory.ProxySettings proxySettings;
    private final ObservationRecorder observationRecorder;
    /**
     * Null until start runs; isProxyEndpoint reads its host and port for every non-CONNECT
     * request.
     */
    private TCPEndpoint endpoint;
    /**
     * Passed to the HttpRouter constructor in createRouter, so a value set after start is never
     * used.
     */
    private ConnectProcessor connectProcessor;
    private final String proxyIdentifier;
    protected final ExecutorService executor;
    protected ReadControllerFactory readControllerFactory;

    public RoutingInterceptor(final RecordingEngine recorder,
                              final RoutingEngine router,
                              final ServerLogger serverLogger,
                              final HTTPProxyRegistrationFactory.ProxySettings proxySettings,
                              final ObservationRecorder observationRecorder,
                              final String proxyIdentifier,
                              ExecutorService executor) {
        this.executor = executor;
        this.recordingEngine = recorder;
        this.routingEngine = router;
        this.serverLogger = serverLogger;
        this.proxySettings = proxySettings;
        this.observationRecorder = observationRecorder;
        this.proxyIdentifier = proxyIdentifier;
    }

    protected ServerLogger getServerLogger() {
        return serverLogger;
    }

    /**
     * Does nothing unless an onward proxy host is set. The host filter is passed through even when
     * null, but the log summary mentions it only when non-null; authentication is switched on only
     * for a non-empty username, and the password is passed as given.
     */
    protected void setupChainedProxy(final Configuration configuration) throws ProxyConfigurationException {
        if (proxySettings.host != null && proxySettings.host.length() > 0) {
            StringBuilder proxySummaryBuilder = new StringBuilder();
            proxySummaryBuilder.append(String.format("Onward traffic will be proxied through %s.",
                                                     TCPEndpoint.uriString(proxySettings.host, proxySettings.port)));

            configuration.setUseProxy(true);
            configuration.setProxyHost(proxySettings.host);
            configuration.setProxyPort(proxySettings.port);
            configuration.setProxyHostFilter(proxySettings.hostFilter);

            if (proxySettings.hostFilter != null) {
                proxySummaryBuilder.append(String.format(" The onward proxy will apply to hosts that match the following filter: %s.",
                                                         proxySettings.hostFilter));
            }

            if (proxySettings.username != null && proxySettings.username.length() > 0) {
                proxySummaryBuilder.append(String.format(" Authentication with the proxy will be done using user %s.",
                                                         proxySettings.username));
                configuration.setUseProxyAuthentification(true);
                configuration.setProxyAuthentificationUsername(proxySettings.username);
                configuration.setProxyAuthentificationPassword(proxySettings.password);
            }
            logger.log(Level.INFO, proxySummaryBuilder.toString());
        }
    }

    public void start(final String bindAddress, final int httpPort) throws IOException, OnwardProxyConfigurationException {
        this.endpoint = new TCPEndpoint(bindAddress == null || bindAddress.trim().length() == 0 ? BIND_ALL : bindAddress.trim(), httpPort);
        createRouter(bindAddress, httpPort);
    }

    protected void createRouter(final String bindAddress, final int port) throws IOException, OnwardProxyConfigurationException {
        try {
            // The rule is keyed by bind address and port and is added only if new. Appending this
            // interceptor to the transport is what makes handleRequest and handleResponse run for
            // each exchange.
            HttpRouter router = new HttpRouter(connectProcessor, executor);
            router.getRuleManager().addRuleIfNew(new ProxyRule(new ProxyRuleKey(bindAddress, port)));
            router.getTransport().getInterceptors().add(this);
            setupChainedProxy(router.getConfigurationManager().getConfiguration());
            router.getConfigurationManager().getConfiguration().setReadControllerFactory(readControllerFactory);
        } catch (BindException be) {
            // A bind failure surfaces as an IOException naming the endpoint; onward proxy setup
            // errors are wrapped in OnwardProxyConfigurationException.
            throw new IOException("Unable to bind a server socket to " + endpoint, be);
        } catch (ProxyConfigurationException proxyConfigurationException) {
            throw new OnwardProxyConfigurationException(proxyConfigurationException);
        }

    	logger.log(Level.DEBUG, "Started HTTP listener on port: " + port);
    }

    @Override
    public Outcome handleRequest(final Exchange exc) throws Exception {
        // Both flags feed the statistics at the end and stay false for CONNECT requests and for
        // requests passed through unprocessed.
        boolean recorded = false;
        boolean routed = false;
        // CONNECT requests are only logged here: no loop check, recording or routing is applied to
        // the tunnel.
        if (!exc.getRequest().isCONNECTRequest()) {
            // The wrapper parses the destination lazily from the request URI or the Host header.
            // For example "GET /a" with Host "localhost:8080" gives host "localhost" and port
            // 8080; with no port the default follows getScheme, so 80 here.
            ExchangeProxy exchangeProxy = new MembraneExchangeProxy(exc, getScheme());
            String destinationHost = exchangeProxy.getRequest().getDestinationHost();
            int destinationPort = exchangeProxy.getRequest().getDestinationPort();
            if (logger.isDebugEnabled()) {
                logger.log(Level.DEBUG, "Request received for host "+destinationHost+":"+destinationPort);
            }
            // Matching requires the listening port and a host that resolves to the proxy itself.
            // The 403 finishes the exchange and ABORT returns before the statistics step, so such
            // requests are never counted.
            if (isProxyEndpoint(destinationHost, destinationPort)) {
                final String message = "HTTP proxy cannot forward request to itself as this would create an infinite loop";

                logger.log(Level.WARNING, message);

                exc.setResponse(createForbiddenResponse(message));
                exc.finishExchange(true);
                return Outcome.ABORT;
            }
            // Resources are reported only at LEVEL_RESOURCES or above; statistics below use their
            // own threshold.
            if (observationRecorder.getObservationLevel() >= ObservationRecorder.LEVEL_RESOURCES) {
                Resource r = new HTTPResource(exchangeProxy.getRequest(), getScheme());
                observationRecorder.addObservedResource(r);
            }
            // The x-rit-no-proxy header marks a message this proxy has already handled, so
            // recording and routing are skipped and it passes through to its current destination.
            if (exchangeProxy.getRequest().getHeader("x-rit-no-proxy") == null) {
                if (logger.isDebugEnabled()) {
                    logger.log(Level.DEBUG, "Testing request against recording rules.");
                }
                // Recording runs before the destination is made absolute, so recording rules see
                // the request URI as received.
                recordingEngine.handleRequest(exchangeProxy);
                recorded = exchangeProxy.isRecorded();

                try {
                    // Pipes are encoded so the URI constructor accepts them. A relative URI such
                    // as "/a?x=1" is combined with getScheme and the Host header, and the result
                    // replaces all destinations; an unparseable URI leaves them unchanged.
                    URI uri = new URI(ProxyUtils.encodePipes(exc.getOriginalRequestUri()));
                    if (!uri.isAbsolute()) {
                        // Make the destination absolute only after the request has been recorded
                        String host = exc.getRequest().getHeader().getHost();
                        String destination = TCPEndpoint.makeAbsolute(uri, getScheme(), host);

                        exc.getDestinations().clear();
                        exc.getDestinations().add(destination);
                    }
                } catch (URISyntaxException e) {
                    // Ignore - the destinations are left unchanged
                }

                if (logger.isDebugEnabled()) {
                    logger.log(Level.DEBUG, "Testing request against routing rules.");
                }
                // The returned endpoint is used only when the wrapper reports that routing was
                // attempted; otherwise the request goes to its current destination.
                TCPEndpoint endpoint = routingEngine.handleRequest(exchangeProxy);
                if (exchangeProxy.routingAttempted()) {
                    routed = true;
                    if (logger.isDebugEnabled()) {
                        logger.log(Level.DEBUG, "Request for host "+destinationHost+":"+destinationPort+" to be routed to "+endpoint+" (Activity "+exchangeProxy.getRoutingActivity()+")");
                    }
                    try {
                        routeRequest(exc, endpoint, exchangeProxy.getRoutingActivity());
                    } catch (URISyntaxException e) {
                        logger.log(Level.ERROR, "Failed to route request: "+e.getMessage());
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.log(Level.DEBUG, "Request for host "+destinationHost+":"+destinationPort+" to be routed to live system");
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.log(Level.DEBUG, "Passing message through as it has already been processed by this proxy.");
                }
            }
        } else {
            String dest = "unknown";
            if (exc != null && exc.getDestinations() != null && exc.getDestinations().size() > 0) {
                dest = exc.getDestinations().get(0);
            }
            if(logger.isDebugEnabled()){
                logger.log(Level.DEBUG, "Establishing tunnel to "+dest);
            }
        }

        // Counted once per request that reaches this point, CONNECT requests included, at
        // LEVEL_STATISTICS or above.
        if (observationRecorder.getObservationLevel() >= ObservationRecorder.LEVEL_STATISTICS) {
            observationRecorder.registerObservedRequest(recorded, routed);
        }
        return Outcome.CONTINUE;
    }

    @Override
    public Outcome handleResponse(final Exchange exc) throws Exception {
        // When no wrapper is found for the exchange, the response is neither recorded nor checked
        // for routing failure.
        ExchangeProxy exchangeProxy = MembraneExchangeProxy.getExchangeProxy(exc);
        if (exchangeProxy != null) {
            recordingEngine.handleResponse(exchangeProxy);

            if (exchangeProxy.routingAttempted()) {
                if (exchangeProxy.routingFailed()) {
                    final String activityId = exchangeProxy.getRoutingActivity();
                    // The key "routingFailure_" plus the activity id limits the error logs to one
                    // per activity every five minutes; repeats within that window go to debug
                    // only. Each logged failure is written both to the local log and to the server
                    // logger with the activity id as context.
                    if (LoggingUtil.shouldLogSuppressableMessage("routingFailure_"+activityId, TimeUnit.MINUTES.toMillis(5))) { //$NON-NLS-1$
                        logger.log(Level.ERROR, "Request failed to be routed to "+exc.getDestinations().get(0)+" The reason response was "  +exchangeProxy.getResponse().getReasonPhrase());
                        // Start Suppressable error message
                        logger.log(Level.ERROR, "Suppressing similar failure messages for 5 minutes");

                        // A non-blank identifier is appended, for example "HTTP/TCP proxy (p1)",
                        // so server log entries show which proxy failed.
                        String proxyName = "HTTP/TCP proxy"; //$NON-NLS-1$
                        if (proxyIdentifier != null && !proxyIdentifier.trim().isEmpty()) {
                            proxyName += " ("+proxyIdentifier+")"; //$NON-NLS-1$ //$NON-NLS-2$
                        }

                        Map<String, String> context = Collections.singletonMap("Activity Id", activityId); //$NON-NLS-1$
                        serverLogger.log(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.WARN, proxyName+" was unable to route to stub at "+exc.getDestinations().get(0), context); //$NON-NLS-1$
                        serverLogger.log(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.WARN, "Similar messages regarding routing failure will be suppressed for 5 minutes", context); //$NON-NLS-1$
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.log(Level.DEBUG, "Request failed to be routed to "+exc.getDestinations().get(0)+" The response reason phrase was "  +exchangeProxy.getResponse().getReasonPhrase());
                        }
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.log(Level.DEBUG, "Request successfully routed to "+exc.getDestinations().get(0));
                    }
                }
            }
        }
        return Outcome.CONTINUE;
    }

    /**
     * Used to wrap the exchange, to describe observed resources and to make relative destinations
     * absolute; the wrapper picks port 443 for "https" and 80 otherwise.
     */
    protected String getScheme() {
        return "http";
    }

    /**
     * Amend the exchange with the endpoint so it routes the request to the appropriate endpoint
     * 
     * @param exc The exchange in progress
     * @param endpoint The new endpoint destination
     * @param activityId  The activity id associated with the rule that routed the request.
     * 
     * @throws URISyntaxException
     * @throws MalformedURLException
     */
    private void routeRequest(Exchange exc, TCPEndpoint endpoint, final String activityId) throws URISyntaxException, MalformedURLException {
        // Only the first destination is used. changeEndpoint can throw before anything is
        // modified, in which case the exchange keeps its original destination.
        String originalDest = ProxyUtils.encodePipes(exc.getDestinations().get(0));
        String destination = TCPEndpoint.changeEndpoint(originalDest, endpoint);
        if(logger.isDebugEnabled()){
            Map<String, String> context = new HashMap<String, String>();
            context.put("Activity Id", activityId); //$NON-NLS-1$
            logger.logWithContext(Level.DEBUG, context, "Routing to destination: " + destination);
        }
        // The original request URI is replaced as well as the destination list, so later reads of
        // getOriginalRequestUri see the routed target.
        exc.setOriginalRequestUri(destination);
        exc.getDestinations().clear();
        exc.getDestinations().add(destination);

        // Routed traffic skips the onward proxy unless the settings ask for it to be used when
        // routing.
        if (!proxySettings.useOnwardProxyWhenRouting) {
            exc.suppressOnwardProxy(true);
        }
    }

    /**
     * Read only by createRouter, so it must be set before start to reach the router.
     */
    public void setConnectProcessor(ConnectProcessor connectProcessor) {
        this.connectProcessor = connectProcessor;
    }

    /**
     * Like setConnectProcessor, this must be called before start; null means reads are not limited.
     */
    public void setReadControllerFactory(ReadControllerFactory readControllerFactory) {
        this.readControllerFactory = readControllerFactory;
    }

    private boolean isProxyEndpoint(String destinationHost, int destinationPort) {
        // The port is compared first, so host name resolution runs only when the port already
        // matches the listener.
        return (destinationPort == endpoint.port) && isProxyHost(destinationHost);
    }

    private boolean isProxyHost(String host) {
        // When bound to all addresses, any local address counts as the proxy. Otherwise both names
        // are resolved and compared, and a name that cannot be resolved is treated as not the
        // proxy.
        if (BIND_ALL.equals(endpoint.host)) {
            return isLocalHost(host);
        } else {
            try {
                return InetAddress.getByName(endpoint.host).equals(InetAddress.getByName(host));
            } catch (UnknownHostException e) {
                return false;
            }
        }
    }

    private static boolean isLocalHost(String host) {
        try {
            return isLocalHost(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static boolean isLocalHost(InetAddress addr) {
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
        }

        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Builds the reply to a self-addressed request: HTTP/1.1 403 with the message in both the
     * error message and an HTML body, and Connection: close.
     */
    private Response createForbiddenResponse(String message) {
        Response res = new Response();
        res.setVersion("1.1");
        res.setStatusCode(403);
        res.setStatusMessage("Forbidden");
        res.setErrorMessage(message);

        Header header = new Header();
        header.setContentType("text/html;charset=utf-8");
        header.add("Connection", "close");
        res.setHeader(header);

        res.setBody(new Body("<h2>403 Forbidden</h2>" + message));

        return res;
    }
}
