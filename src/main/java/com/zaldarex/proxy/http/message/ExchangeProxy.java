package com.zaldarex.proxy.http.message;

import com.zaldarex.proxy.http.condition.RequestMatcher;

/**
 * 
 * An exchange represents all aspects of an HTTP communication exchange between a client, a proxy, and one or more
 * backend services in relation to a single request/response event.
 * 
 * Proxy implementors should place request/response/exchange specific data in this object or its children as applicable.
 * 
 */
public interface ExchangeProxy {
	
	/**
	 * The ID is passed to the dispatcher with every recorded event for this exchange, so the
	 * request and response events share it.
	 */
	public String getId();

	public RequestProxy getRequest();

	public ResponseProxy getResponse();

	public RequestMatcher getRequestMatcher();
	
	public void setRoutingActivity(String routingActivity);
	
	public String getRoutingActivity();
	
	public boolean routingAttempted();

	public boolean routingFailed();

	/**
	 * Set to true by the recording engine once the exchange has been sent to at least one
	 * recorder.
	 */
	public void setRecorded(boolean recorded);

	public boolean isRecorded();

}
