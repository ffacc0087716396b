/*
 * Bundles one Membrane Exchange with its request proxy, response proxy and a RequestMatcher over
 * that request. The constructor stores itself as an exchange property under KEY, so later code
 * holding only the exchange can get it back through getExchangeProxy. The routing activity id and
 * the recorded flag are plain mutable state set by callers.
 */
package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.http.condition.RequestMatcher;
import com.zaldarex.proxy.http.condition.RequestMatcherImpl;
import com.zaldarex.proxy.http.message.ExchangeProxy;
import com.zaldarex.proxy.http.message.RequestProxy;
import com.zaldarex.proxy.http.message.ResponseProxy;
import com.zaldarex.proxy.http.util.Utils;
import com.brideto.membrane.core.exchange.Exchange;

import java.util.UUID;

public class MembraneExchangeProxy implements ExchangeProxy {
	private static final String MEMBRANE_MONITOR = "Membrane-Monitor 1.6.5";
	private static final String SERVER_HEADER = "Server";
	public final static String KEY = "exchangeProxy";
	private final String id;
	private final RequestProxy request;
	private final ResponseProxy response;
	private final RequestMatcher requestMatcher;
	private String activityId;
	private boolean recorded;
	
	
	public MembraneExchangeProxy(Exchange exchange, String scheme) {
		// A random UUID gives each wrapper its own id, independent of the exchange.
		id = UUID.randomUUID().toString();
		request = new MembraneRequestProxy(exchange,scheme);
		response = new MembraneResponseProxy(exchange);
		requestMatcher = new RequestMatcherImpl(request);
		// Registration happens last, after every field is assigned. getExchangeProxy returns null
		// for an exchange that never had a wrapper built.
		exchange.setProperty(KEY,this);
	}
	
	public static ExchangeProxy getExchangeProxy(Exchange exchange) {
		return (ExchangeProxy) exchange.getProperty(KEY);
	}
	
    @Override
    public String getId() {
        return id;
    }
    
	@Override
	public RequestProxy getRequest() {
		return request;
	}

	@Override
	public ResponseProxy getResponse() {
		return response;
	}

	@Override
	public RequestMatcher getRequestMatcher() {
		return requestMatcher;
	}
	
	@Override
	public void setRoutingActivity(String activityId) {
		this.activityId = activityId;
	}
	
	@Override
	public String getRoutingActivity() {
		return activityId;
	}
	
	@Override
	public boolean routingAttempted() {
		// Routing counts as attempted once an activity id that Utils.empty rejects has been set.
		return !Utils.empty(activityId);
	}
	
	@Override
	public boolean routingFailed() {
		// Failure is reported only for status 500 together with a Server header equal to
		// MEMBRANE_MONITOR. Any other 500 response is not treated as a routing failure.
		return response.getStatusCode() == 500 && MEMBRANE_MONITOR.equals(response.getHeader(SERVER_HEADER));
	}
	
    @Override
    public boolean isRecorded() {
        return recorded;
    }
    
    @Override
    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

}
