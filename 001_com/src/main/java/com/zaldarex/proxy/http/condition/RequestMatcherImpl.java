/*
 * Checks single condition clauses against one wrapped request. Each match method reads one
 * property of the RequestProxy: source or destination host, destination port, path, method, a
 * header, a SOAP element or the body. It compares that property with the condition value and
 * returns the result. The Condition type's matchedBy takes a RequestMatcher, and this class
 * supplies that role for one request. Mismatches are logged whenever debug logging is on.
 * Successful matches are logged only when the verbose system property is also set. The only state
 * is the request given at construction.
 */
package com.zaldarex.proxy.http.condition;

import com.zaldarex.proxy.http.message.RequestProxy;
import com.zaldarex.proxy.http.util.Utils;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class RequestMatcherImpl implements RequestMatcher {
	private static final Logger logger = LoggerFactory.getLogger(RequestMatcherImpl.class);
	/**
	 * Boolean.getBoolean is read once, when the class loads, and is true only when the system
	 * property holds "true" in any letter case. Changing the property later has no effect.
	 */
	private static final boolean PROXY_DEBUG_VERBOSE = Boolean.getBoolean("com.zaldarex.proxy.debug.verbose");
	private final RequestProxy request;
	
	public RequestProxy getRequestProxy() {
		return request;
	}
	
	public RequestMatcherImpl(RequestProxy proxy) {
		this.request = proxy;
	}
	
	@Override
	public boolean matchesSourceHost(String value) {
		// The set collects every host form that was tried, for the final debug message. It stays
		// null when debug is off, so each add below sits behind the same isDebugEnabled check.
		Set<String> failedMatches = null;
		if (logger.isDebugEnabled()) {
			failedMatches = new HashSet<String>();
		}
		String sourceHost = request.getSourceHost();
		// The value must not be null, since it is dereferenced first. A plain string match returns
		// before any name resolution is done.
		if(value.equals(sourceHost)) {
	    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
	    		logger.log(Level.DEBUG, "Request source host matched condition exactly: " + sourceHost);
	    	}
			return true;
		}
    	if (logger.isDebugEnabled()) {
    		failedMatches.add(sourceHost);
    	}
		try {
			boolean checkCanonicalHostname = false;
	    	InetAddress[] addresses = InetAddress.getAllByName(sourceHost);
	    	for(InetAddress address : addresses){
	    		// Only the flag is set here. The local host's own names are compared after every
	    		// resolved address has failed.
	    		if (address.isLoopbackAddress()) {
	    			checkCanonicalHostname = true;
	    		}
	    		String canonicalForm = address.getCanonicalHostName();
	    		if(canonicalForm.equals(value)) {
			    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
			    		logger.log(Level.DEBUG, "Request source host matched condition with canonical form: " + canonicalForm);
			    	}
	    			return true;
	    		}
		    	if (logger.isDebugEnabled()) {
		    		failedMatches.add(canonicalForm);
		    	}
		    	String shortForm = address.getHostName();
	    		if(shortForm.equals(value)) {
			    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
			    		logger.log(Level.DEBUG, "Request source host matched condition with short form: " + shortForm);
			    	}
	    			return true;
	    		}
		    	if (logger.isDebugEnabled()) {
		    		failedMatches.add(shortForm);
		    	}
		    	String ipForm = address.getHostAddress();
	    		if(ipForm.equals(value)) {
			    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
			    		logger.log(Level.DEBUG, "Request source host matched condition with IP: " + ipForm);
			    	}
	    			return true;
	    		}
		    	if (logger.isDebugEnabled()) {
		    		failedMatches.add(ipForm);
		    	}
	    	}
	    	// A loopback source is also compared against the names of the machine itself, so a
	    	// condition written with this host's real name or IP can match a local client.
	    	if (checkCanonicalHostname) {
		    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
		    		logger.log(Level.DEBUG, "Checking request source host against canonical address for local system");
		    	}
	    		InetAddress thisAddress = InetAddress.getLocalHost();
	    		String canonicalForm = thisAddress.getCanonicalHostName();
	    		if(canonicalForm.equals(value)) {
			    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
			    		logger.log(Level.DEBUG, "Request source host matched condition with canonical form of local system: " + canonicalForm);
			    	}
	    			return true;
	    		}
		    	if (logger.isDebugEnabled()) {
		    		failedMatches.add(canonicalForm);
		    	}
		    	String shortForm = thisAddress.getHostName();
	    		if(shortForm.equals(value)) {
			    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
			    		logger.log(Level.DEBUG, "Request source host matched condition with short form of local system: " + shortForm);
			    	}
	    			return true;
	    		}
		    	if (logger.isDebugEnabled()) {
		    		failedMatches.add(shortForm);
		    	}
		    	String ipForm = thisAddress.getHostAddress();
	    		if(ipForm.equals(value)) {
			    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
			    		logger.log(Level.DEBUG, "Request source host matched condition with IP of local system: " + ipForm);
			    	}
	    			return true;
	    		}
		    	if (logger.isDebugEnabled()) {
		    		failedMatches.add(ipForm);
		    	}
	    	} else {
		    	if (logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE) {
		    		logger.log(Level.DEBUG, "Did not check request source host against canonical address for local system");
		    	}
	    	}
		} catch (UnknownHostException e) {
			if (logger.isDebugEnabled()) {
				logger.log(Level.DEBUG, e, "Could not check source host condition");
			}
		}
    	if (logger.isDebugEnabled()) {
    		logger.log(Level.DEBUG, "Request source host did not match source host condition " + value + ". Request source host was: " + Arrays.toString(failedMatches.toArray()));
    	}
		return false;
	}
	
	@Override
	public boolean matchesHTTPMethod(String value) {
		// String.equals is case-sensitive, so a condition "get" does not match a request method
		// "GET".
		boolean matches = value.equals(request.getHTTPMethod());
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request HTTP method matched condition: " + value);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request HTTP method " + request.getHTTPMethod() + " does not match condition: " + value);
    		}
    	}
		return matches;
	}
	
	@Override
	public boolean matchesDestinationHost(String value) {
		boolean matches = false;
		try {
			matches = InetAddress.getByName(value).equals(InetAddress.getByName(request.getDestinationHost()));
		} catch (UnknownHostException e) {
			// ignore it, matches is already false
		}
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request destination host matched condition: " + value);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request destination host " + request.getDestinationHost() + " does not match condition: " + value);
    		}
    	}
		return matches;	
	}
	
	@Override
	public boolean matchesDestinationPort(Integer value) {
		// Integer.equals needs a non-null condition value, and a null request port never matches.
		boolean matches = value.equals(request.getDestinationPort());
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request destination port matched condition: " + value);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request destination port " + request.getDestinationPort() + " does not match condition: " + value);
    		}
    	}
		return matches;	
	}
	
	@Override
	public boolean matchesDestinationPath(String value) {
		boolean matches = value.equals(request.getDestinationPath());
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request destination path matched condition: " + value);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request destination path " + request.getDestinationPath() + " does not match condition: " + value);
    		}
    	}
		return matches;
	}
	
	@Override
	public boolean matchesDestinationPathPrefix(String value) {
		String path = request.getDestinationPath();
		// An empty condition value, or a request with no path, always matches. Otherwise this is a
		// plain string prefix test, so "/api" matches both "/api/v1" and "/apix".
		boolean matches = Utils.empty(value) || path==null || (path!=null&&path.startsWith(value));
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request desintation path matched prefix condition: " + value);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request destination path " + request.getDestinationPath() + " does not match prefix condition: " + value);
    		}
    	}
		return matches;
	}
	
	public boolean matchesSOAPAction(String value) {
		return matchesHTTPHeader("SOAPAction", value);
	}
	
	@Override
	public boolean matchesHTTPHeader(String key, String value) {
		boolean matches = false;
		String actual = request.getHeader(key);
		// A missing header leaves actual null, and then neither branch can match.
		if(value.equals(actual)){
			matches = true;
		} else if(actual!=null&&actual.length()>1&&actual.startsWith("\"")&&actual.endsWith("\"")) {
			matches = value.equals(actual.substring(1, actual.length()-1));
		}
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request " + key + " header matched condition: " + value);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request " + key + " header " + actual + " does not match condition: " + value);
    		}
    	}
		return matches;	
	}
	
	public boolean matchesSOAPHeaderAction(String value) {
		// This is the text of the Envelope/Header/Action element, or null when the body has no
		// such element or cannot be read.
		String requestValue = request.getTextAtPath("Envelope", "Header", "Action");
		boolean matches = value.equals(requestValue);
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request SOAP header action matched condition: " + value);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request SOAP header action " + requestValue + " does not match condition: " + value);
    		}
    	}
		return matches;
	}
	
	public boolean matchesSOAPBodyOperation(String value) {
		// The request proxy returns an element name after seeking Envelope/Body, so the condition
		// value is compared with that name.
		Object requestValue = request.getElementAtPath("Envelope", "Body");
		boolean matches = value.equals(requestValue);
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request SOAP body action matched condition: " + value);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request SOAP body action " + requestValue + " does not match condition: " + value);
    		}
    	}
	    return matches;
	}
	
	public boolean matchesMessageBodyRegex(Pattern pattern) {
		// Matcher.matches needs the whole body text to match. A pattern "foo" fails on the body "a
		// foo b", while ".*foo.*" succeeds when the text has no line breaks.
		boolean matches = pattern.matcher(request.getContentText()).matches();
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request body matched condition: " + pattern.toString());
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request body does not match condition: " + pattern.toString());
    		}
    	}
    	return matches;
	}
	
	public boolean matchesMessageBodyXPath(String xpath, String value){
    	boolean matches = false;
    	try {
    		// A new XPath object is built on every call, and the parsed document is cached by the
    		// request proxy.
    		XPath xPath =  XPathFactory.newInstance().newXPath();
    		Document xml = request.getDocument();
			// The expression result is compared as its XPath string value. For example,
			// "count(//item)" on a body with two item elements yields "2". An invalid expression
			// leaves the result false.
			matches = value.equals(xPath.evaluate(xpath, xml));
		} catch (XPathExpressionException e) {
			// ignore it, matches is already false
		}
    	if (logger.isDebugEnabled()) {
    		if (PROXY_DEBUG_VERBOSE && matches) {
    			logger.log(Level.DEBUG, "Request body matched condition: \"" + value + "\" at " + xpath);
    		} else if (!matches) {
    			logger.log(Level.DEBUG, "Request body did not match condition: \"" + value + "\" at " + xpath);
    		}
    	}
    	return matches;
	}

	@Override
	public String toString() {
		return "RequestMatcherImpl [request=" + request + "]";
	}

}
