/*
 * Plugs into a Membrane HttpRouter as a transport interceptor that tests each proxied HTTP request
 * against recording and routing rules and rewrites its destination when a routing rule applies.
 * start stores the listening endpoint and then calls createRouter, which builds the router, adds
 * this interceptor to its transport chain and applies any onward proxy settings. The self-loop
 * check reads that stored endpoint, so start must run before requests arrive. handleRequest wraps
 * each non-CONNECT exchange in a MembraneExchangeProxy, answers requests aimed back at the proxy
 * with a 403, feeds the observation recorder and calls routeRequest. handleResponse fetches the
 * exchange proxy to finish recording and to log the routing outcome.
 */
package com.zaldarex.proxy.http.membrane;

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
import com.brideto.membrane.core.Configuration;
import com.brideto.membrane.core.HttpRouter;
import com.brideto.membrane.core.exchange.Exchange;
import com.brideto.membrane.core.http.Body;
import com.brideto.membrane.core.http.Header;
import com.brideto.membrane.core.http.Response;
import com.brideto.membrane.core.interceptor.AbstractInterceptor;
import com.brideto.membrane.core.interceptor.Outcome;
import com.brideto.membrane.core.rules.ProxyRule;
import com.brideto.membrane.core.rules.ProxyRuleKey;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class RoutingInterceptor extends AbstractInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(RoutingInterceptor.class.getName());
	
	/**
	 * Marks a bind address that was null or blank at start; isProxyHost treats an endpoint host
	 * equal to it as meaning any local address is the proxy itself.
	 */
	private static final String BIND_ALL = "";

	private final RecordingEngine recordingEngine;
	private final RoutingEngine  routingEngine;
	private final ServerLogger serverLogger;
	private final HTTPProxyRegistrationFactory.ProxySettings proxySettings;
	private final ObservationRecorder observationRecorder;
	
	/**
	 * Assigned by start and read by isProxyEndpoint and the bind-failure message; it stays null
	 * until start runs.
	 */
	private TCPEndpoint endpoint;

	public RoutingInterceptor(RecordingEngine recorder, RoutingEngine router, ServerLogger serverLogger, HTTPProxyRegistrationFactory.ProxySettings proxySettings, ObservationRecorder observationRecorder) {
		this.recordingEngine = recorder;
		this.routingEngine = router;
		this.serverLogger = serverLogger;
		this.proxySettings = proxySettings;
		this.observationRecorder = observationRecorder;
	}
	
	protected ServerLogger getServerLogger() {
		return this.serverLogger;
	}
	
	/**
	 * The host check and the username check are independent, so proxy credentials are applied even
	 * when no onward host is set.
	 */
	protected void setupChainedProxy(Configuration configuration) {
		if (proxySettings.host != null && proxySettings.host.length() > 0) {
			logger.log(Level.INFO, "Onward traffic will be proxied through " + TCPEndpoint.uriString(proxySettings.host, proxySettings.port));
			configuration.setUseProxy(true);
			configuration.setProxyHost(proxySettings.host);
			configuration.setProxyPort(proxySettings.port);
		}
		if (proxySettings.username != null && proxySettings.username.length() > 0) {
			logger.log(Level.INFO, "...using authentication with a user of %s", proxySettings.username);
			configuration.setUseProxyAuthentification(true);
			configuration.setProxyAuthentificationUsername(proxySettings.username);
			configuration.setProxyAuthentificationPassword(proxySettings.password);
		}
	}

	public void start(String bindAddress, int httpPort) throws IOException {
		this.endpoint = new TCPEndpoint((bindAddress == null || bindAddress.trim().length() == 0) ? BIND_ALL : bindAddress.trim(), httpPort);
		createRouter(bindAddress, httpPort);
	}
	
	protected void createRouter(String bindAddress, int port) throws IOException {
		try {
			HttpRouter router = new HttpRouter();
			// The rule is keyed on the raw bind address and port. Adding this interceptor to the
			// transport chain is what sends every exchange through handleRequest and
			// handleResponse.
			router.getRuleManager().addRuleIfNew(new ProxyRule(new ProxyRuleKey(bindAddress, port)));
			router.getTransport().getInterceptors().add(this);
			
			setupChainedProxy(router.getConfigurationManager().getConfiguration());
		} catch (BindException be) {
			throw new IOException("Unable to bind a server socket to " + endpoint, be);
		}
		logger.log(Level.DEBUG, "Started HTTP listener on port: " + port);
	}
	
	/**
	 * Returns ABORT only for requests that target the proxy itself, and CONTINUE in every other
	 * case, including CONNECT tunnels. recorded and routed stay false unless the non-CONNECT path
	 * without the x-rit-no-proxy header sets them, and both feed the statistics observation at the
	 * end.
	 */
	public Outcome handleRequest(Exchange exc) throws Exception {
		boolean recorded = false;
		boolean routed = false;
		
		if (!exc.getRequest().isCONNECTRequest()) {
			ExchangeProxy exchangeProxy = new MembraneExchangeProxy(exc, getScheme());
			
			String destinationHost = exchangeProxy.getRequest().getDestinationHost();
			int destinationPort = exchangeProxy.getRequest().getDestinationPort();
			
			if (logger.isDebugEnabled()) {
				logger.log(Level.DEBUG, "Request received for host " + destinationHost + ":" + destinationPort);
			}

			// Example: the proxy was started with a blank bind address on port 8080. A request for
			// localhost:8080 matches the port and resolves to loopback, so it is answered with a
			// 403 and the exchange is finished rather than forwarded back into the proxy.
			if (isProxyEndpoint(destinationHost, destinationPort)) {
				final String message = "HTTP proxy cannot forward request to itself as this would create an infinite loop";

				logger.log(Level.WARNING, "HTTP proxy cannot forward request to itself as this would create an infinite loop");
				
				exc.setResponse(createForbiddenResponse(message));
				exc.finishExchange(true);
				return Outcome.ABORT;
			}
			
			// Resources are recorded only at LEVEL_RESOURCES or above, while request statistics
			// use the separate LEVEL_STATISTICS threshold further down.
			if (observationRecorder.getObservationLevel() >= ObservationRecorder.LEVEL_RESOURCES) {
				Resource resource = new HTTPResource(exchangeProxy.getRequest(), getScheme());
				observationRecorder.addObservedResource(resource);
			}
			
			// A request that carries the x-rit-no-proxy header skips both recording and routing,
			// so neither flag is set for it.
			if (exchangeProxy.getRequest().getHeader("x-rit-no-proxy") == null) {
				if (logger.isDebugEnabled()) {
					logger.log(Level.DEBUG, "Testing request against recording rules.");
				}
				// Recording runs before any destination is rewritten, so the recording engine sees
				// the request's original target.
				recordingEngine.handleRequest(exchangeProxy);
				recorded = exchangeProxy.isRecorded();
				
				// A relative request URI such as "/path" is rebuilt from the scheme and the Host
				// header, so the single destination holds an absolute URI that routeRequest can
				// later rewrite. When parsing fails, the destinations are left unchanged.
				try {
					URI uri = new URI(ProxyUtils.encodePipes(exc.getOriginalRequestUri()));
					
					if (!uri.isAbsolute()) {
						// The URI wasn't absolute so we need to rebuild the URI to pass to Membrane
						String host = exc.getRequest().getHeader().getHost();
						String destination = TCPEndpoint.makeAbsolute(uri, getScheme(), host);
						
						exc.getDestinations().clear();
						exc.getDestinations().add(destination);
					}
				} catch (URISyntaxException e) { }
				
				if (logger.isDebugEnabled()) {
					logger.log(Level.DEBUG, "Testing request against routing rules.");
				}
				// Whether the request is rewritten depends on routingAttempted and not on the
				// returned host. A URISyntaxException while rewriting is only logged, and the
				// request continues to its existing destination.
				String host = routingEngine.handleRequest(exchangeProxy);

				if (exchangeProxy.routingAttempted()) {
					routed = true;
					if (logger.isDebugEnabled()) {
						logger.log(Level.DEBUG, "Request for host " + destinationHost + ":" + destinationPort + " to be routed to " + host + 
								   " (Activity " + exchangeProxy.getRoutingActivity() + ")");
					}

					try {
						routeRequest(exc, host, exchangeProxy.getRoutingActivity());
					} catch (URISyntaxException e) {
						logger.log(Level.ERROR, "Failed to route request: " + e.getMessage());
					}
				} else if (logger.isDebugEnabled()) {
					logger.log(Level.DEBUG, "Request for host " + destinationHost + ":" + destinationPort + " to be routed to live system");
				}
			} else if (logger.isDebugEnabled()) {
				logger.log(Level.DEBUG, "Passing message through as it has already been processed by this proxy.");
			}
		} else {
			// CONNECT requests are tunnelled untouched. The first destination is used only for the
			// debug log, which shows "unknown" when there is none.
			String dest = "unknown";

			if (exc != null && 
				exc.getDestinations() != null && 
				exc.getDestinations().size() > 0) {
				dest = exc.getDestinations().get(0);
			}

			if (logger.isDebugEnabled()) {
				logger.log(Level.DEBUG, "Establishing tunnel to " + dest);
			}
		}

		if (observationRecorder.getObservationLevel() >= ObservationRecorder.LEVEL_STATISTICS) {
			observationRecorder.registerObservedRequest(recorded, routed);
		}
		
		return Outcome.CONTINUE;
	}
	
	public Outcome handleResponse(Exchange exc) throws Exception {
		// When no exchange proxy is found for the exchange, nothing is recorded or logged. The
		// activity id is put into the logger context only around these log lines and is cleared
		// before and after them.
		ExchangeProxy exchangeProxy = MembraneExchangeProxy.getExchangeProxy(exc);
		
		if (exchangeProxy != null) {
			recordingEngine.handleResponse(exchangeProxy);

			if (exchangeProxy.routingAttempted()) {
				logger.clearContextData();
				logger.putContextData("Activity Id",  exchangeProxy.getRoutingActivity());

				if (exchangeProxy.routingFailed()) {
					logger.log(Level.ERROR, exchangeProxy.getResponse().getReasonPhrase());
				} else if (logger.isDebugEnabled()) {
					logger.log(Level.DEBUG, "Request successfully routed to " + exc.getDestinations().get(0));
				}

				logger.clearContextData();
			}
		}
		
		return Outcome.CONTINUE;
	}
	
    /**
     * The scheme is used to build the exchange proxy, the observed resource and any rebuilt
     * absolute URI, and subclasses override it.
     */
    protected String getScheme() {
    	return "http";
    }
    
	/**
	 * TCPEndpoint.changeEndpoint swaps the endpoint of the first destination for the routed one.
	 * The result is written both as the original request URI and as the only remaining
	 * destination.
	 */
	private void routeRequest(Exchange exc, String endpoint, String activityId) throws URISyntaxException {
		String originalDest = ProxyUtils.encodePipes(exc.getDestinations().get(0));
		String destination = TCPEndpoint.changeEndpoint(originalDest, endpoint);
		
		if (logger.isDebugEnabled()) {
			logger.clearContextData();
			logger.putContextData("Activity Id",  activityId);
			logger.log(Level.DEBUG, "Routing to destination: " + destination);
			logger.clearContextData();
		}
		
		exc.setOriginalRequestUri(destination);
		exc.getDestinations().clear();
		exc.getDestinations().add(destination);
	}
	
	private boolean isProxyEndpoint(String destinationHost, int destinationPort) {
		return (destinationPort == endpoint.port) && isProxyHost(destinationHost);
	}
	
	/**
	 * With a specific bind address, both names are resolved and compared as addresses, so a host
	 * name that resolves to the bound address counts as the proxy. A name that does not resolve
	 * never counts.
	 */
	private boolean isProxyHost(String host) {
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
	
	/**
	 * Wildcard and loopback addresses are local outright. Any other address is local when a
	 * network interface on this machine carries it, and a SocketException counts as not local.
	 */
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
	 * Builds the 403 reply for self-directed requests. It carries Connection: close and an HTML
	 * body that repeats the message.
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
