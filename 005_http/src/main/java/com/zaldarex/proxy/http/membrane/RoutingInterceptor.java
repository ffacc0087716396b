package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.ProxyException;
import com.zaldarex.proxy.http.message.ExchangeProxy;
import com.zaldarex.proxy.http.recording.RecordingEngine;
import com.zaldarex.proxy.http.routing.RoutingEngine;
import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.brideto.membrane.core.HttpRouter;
import com.brideto.membrane.core.exchange.Exchange;
import com.brideto.membrane.core.interceptor.AbstractInterceptor;
import com.brideto.membrane.core.interceptor.Outcome;
import com.brideto.membrane.core.rules.ProxyRule;
import com.brideto.membrane.core.rules.ProxyRuleKey;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Responsible for intercepting and passing requests and responses to the RoutingEngine and RecordingEngine.
 */
public class RoutingInterceptor extends AbstractInterceptor {
	private static final Logger logger = Logger.getLogger(RoutingInterceptor.class.getName());
	
	// The engine used to record the request and responses.
	private final RecordingEngine recordingEngine;
	
	// The engine used to route the requests.
	private final RoutingEngine routingEngine;
	
	// The Server's logger, used to integrate proxy errors into the rest of the server's logs. 
	private final ServerLogger serverLogger;
	
	public RoutingInterceptor(RecordingEngine recorder, RoutingEngine router, ServerLogger serverLogger) {
		this.recordingEngine = recorder;
		this.routingEngine = router;
		this.serverLogger = serverLogger;
	}

	/**
	 * Responsible for starting up a Membrane router with this instance configured as an interceptor.
	 * 
	 * @param bindAddress		The address to bind the router to. Null or '' means it that it is not bound to a specific
	 * 							host and should listen everywhere the current machine listens.
	 * @param httpPort			The port to listen for requests on.
	 * @param useSSL			Whether the routed traffic should be encrypted or not.  This allows for encrypted external
	 * 							traffic to arrive via standard low level TCP then be secured at a higher level and kept
	 * 							internal through a different port by using 2 membranes.
	 * 
	 * @throws ProxyException   If Membrane fails to start.
	 */
	public void start(final String bindAddress, final int httpPort, final boolean useSSL) throws ProxyException {
		try {
			HttpRouter router = new HttpRouter();
			// A bind address with port forms the rule key, and addRuleIfNew skips a rule whose key
			// already exists.
			router.getRuleManager().addRuleIfNew(new ProxyRule(new ProxyRuleKey(bindAddress, httpPort)) {
				@Override
				public boolean isOutboundTLS() {
					return useSSL;
				}
			});
			// Registering this instance on the transport sends every exchange through
			// handleRequest and handleResponse.
			router.getTransport().getInterceptors().add(RoutingInterceptor.this);
			
		} catch ( IOException e ) {
			throw new ProxyException(e);
		}
		
		this.serverLogger.debug("Started " + (useSSL ? "HTTPS" : "HTTP") + " listener on port: " + httpPort);		
	}

	/**
	 * Called when a request is ready to be routed.  Both plain and encrypted connections should be able to be dealt with by this method.
	 */
	@Override
	public Outcome handleRequest(Exchange exc) throws Exception {
		ExchangeProxy exchangeProxy = new MembraneExchangeProxy(exc);
		
		// The request is recorded before routing, so the recording holds the request as received
		// and not the rewritten destination.
		this.recordingEngine.handleRequest(exchangeProxy);
		
		String hostAndPort = this.routingEngine.handleRequest(exchangeProxy);
		
		// Requests with no routing attempt keep their original destination and pass on unchanged.
		if ( exchangeProxy.routingAttempted() ) {
			// The routing engine has found a destination, so route the request.
			try {
				routeRequest(exc, hostAndPort, exchangeProxy.getRoutingActivity());
				
			} catch (MalformedURLException e) {
				// This shouldn't happen as the URL was obtained via a call to exc.getOriginalRequestUri() and set by membrane.
				logger.severe("Failed to route request: " + e.getMessage());
			}
		}
		
		return Outcome.CONTINUE;
	}

	/**
	 * Called when a response is ready to be sent.  Both plain and encrypted connections should be able to be dealt with by this method.
	 */
	@Override
	public Outcome handleResponse(Exchange exc) throws Exception {
		// This looks up the exchange proxy tied to the exchange during handleRequest rather than
		// building a new one, so routing state from the request is visible here.
		ExchangeProxy exchangeProxy = MembraneExchangeProxy.getExchangeProxy(exc);
		
		this.recordingEngine.handleResponse(exchangeProxy);
		
		if ( exchangeProxy.routingAttempted() ) {
			// The request was routed, so log the outcome.
			Map<String, String> context = new HashMap<String, String>();
			context.put("Activity Id", exchangeProxy.getRoutingActivity());
			
			if ( exchangeProxy.routingFailed() ) {
				this.serverLogger.error(exchangeProxy.getResponse().getReasonPhrase(), context);
			
			} else if ( this.serverLogger.isLoggable(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.DEBUG) ) {
				// The routed destination is the only entry, because routeRequest clears the list
				// before adding it.
				this.serverLogger.debug("Request successfully routed to " + exc.getDestinations().get(0), context);
			}
		}

		return Outcome.CONTINUE;
	}
	
	/**
	 * Routes the request to the given destination.
	 * 
	 * @param exc			The exchange to route.
	 * @param hostAndPort	Host and port to route to.
	 * @param activityId	Used to trace all logged events back to a particular request.
	 * @throws MalformedURLException If the original request URL cannot be parsed.
	 */
	private void routeRequest(Exchange exc, String hostAndPort, String activityId) throws MalformedURLException {
		String destination = "http://" + hostAndPort + getRequestURI(exc);
		
		String message = "Routing to destination: " + destination;
		
		logger.finest(message);
		
		if ( this.serverLogger.isLoggable(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.DEBUG) ) {
			Map<String, String> context = new HashMap<String, String>();
			context.put("Activity Id", activityId);
			
			this.serverLogger.debug(message, context);
		}
		
		// Both the original request URI and the destination list are replaced.
		exc.setOriginalRequestUri(destination);
		// The list is cleared so the exchange is forwarded only to the routed destination and not
		// to the originally requested one.
		exc.getDestinations().clear();
		exc.getDestinations().add(destination);
	}
	
	/**
	 * Given an exchange returns the request URL.  It uses the given exchange unless that exchange appears
	 * to be using a proxy, i.e. it starts with http://, then it extracts just the file (URI) part of the destination.
	 * 
	 * @param exc	The HTTPExchange to extract the request URL (minus any proxy URL entry).
	 * 
	 * @return		The url (excluding any host and port prefix) that will be requested of the destination.
	 * 
	 * @throws MalformedURLException If the URL is borked this will be thrown.
	 */
	private static String getRequestURI(Exchange exc) throws MalformedURLException {
		if ( exc.getOriginalRequestUri().toLowerCase().startsWith("http://") ) {
			return new URL(exc.getOriginalRequestUri()).getFile();
		}
		else {
			return exc.getOriginalRequestUri();
		}
	}
}
