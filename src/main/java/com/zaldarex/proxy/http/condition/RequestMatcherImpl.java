/*
 * Answers each RequestMatcher test against one wrapped RequestProxy, reading the request's value
 * at call time. Method, path and port tests are exact comparisons; source and destination hosts
 * fall back to DNS resolution; a path prefix can require a strict sub-path with the query ignored;
 * and a header value may also match the content of a quoted form. Failed matches are logged when
 * debug logging is on, successful ones only when the verbose system property is set too.
 */
package com.zaldarex.proxy.http.condition;

import com.talnoro.a3.http.pathtemplate.PathTemplate;
import com.zaldarex.proxy.http.message.RequestProxy;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Tests whether a request matches given criteria - implementation of rules for how the value matched against
 * is extracted from the request.
 *
 */
public class RequestMatcherImpl implements RequestMatcher
{
	private static final Logger logger = LoggerFactory.getLogger( RequestMatcherImpl.class );
	/**
	 * Read once at class load; Boolean.getBoolean is true only when the system property equals
	 * "true", ignoring case.
	 */
	private static final boolean PROXY_DEBUG_VERBOSE = Boolean.getBoolean( "com.zaldarex.proxy.debug.verbose" );

        public RequestProxy getRequestProxy() {
            return this.request;
        }
        
    	private final RequestProxy request;

	/**
	 * The request is held by reference; each test reads its current values.
	 */
	public RequestMatcherImpl( RequestProxy request )
	{
		this.request = request;
	}

	@Override
	public boolean matchesSourceHost( String value )
	{
		// Created only under debug logging, and each add below is guarded by the same check; it
		// gathers every form tried so the final debug message can list them.
		Set<String> failedMatches = null;
		if( logger.isDebugEnabled() )
		{
			failedMatches = 
				new HashSet<String>();
		}
		String sourceHost = request.getSourceHost();
		// A null condition value throws NullPointerException here; a null source host just fails
		// this exact check.
		if( value.equals( sourceHost ) )
		{
			if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
			{
				logger.log( Level.DEBUG, "Request source host matched condition exactly: " + sourceHost );
			}
			return true;
		}
		if( logger.isDebugEnabled() )
		{
			failedMatches.add( sourceHost );
		}
		try
		{
			boolean checkCanonicalHostname = false;
			// Each resolved address is tried in three forms, canonical name, host name and textual
			// IP, and the first equal one returns true; the name forms can cost reverse DNS
			// lookups per call.
			InetAddress[] addresses = InetAddress.getAllByName( sourceHost );
			for( InetAddress address : addresses )
			{
				if( address.isLoopbackAddress() )
				{
					checkCanonicalHostname = true;
				}
				String canonicalForm = address.getCanonicalHostName();
				if( canonicalForm.equals( value ) )
				{
					if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
					{
						logger.log( Level.DEBUG, "Request source host matched condition with canonical form: " + canonicalForm );
					}
					return true;
				}
				if( logger.isDebugEnabled() )
				{
					failedMatches.add( canonicalForm );
				}
				String shortForm = address.getHostName();
				if( shortForm.equals( value ) )
				{
					if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
					{
						logger.log( Level.DEBUG, "Request source host matched condition with short form: " + shortForm );
					}
					return true;
				}
				if( logger.isDebugEnabled() )
				{
					failedMatches.add( shortForm );
				}
				String ipForm = address.getHostAddress();
				if( ipForm.equals( value ) )
				{
					if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
					{
						logger.log( Level.DEBUG, "Request source host matched condition with IP: " + ipForm );
					}
					return true;
				}
				if( logger.isDebugEnabled() )
				{
					failedMatches.add( ipForm );
				}
			}

			if( checkCanonicalHostname )
			{
				if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
				{
					logger.log( Level.DEBUG, "Checking request source host against canonical address for local system" );
				}
				// getLocalHost can throw UnknownHostException, which lands in the catch below and
				// yields false.
				InetAddress thisAddress = InetAddress.getLocalHost();
				String canonicalForm = thisAddress.getCanonicalHostName();
				if( canonicalForm.equals( value ) )
				{
					if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
					{
						logger.log( Level.DEBUG, "Request source host matched condition with canonical form of local system: " + canonicalForm );
					}
					return true;
				}
				if( logger.isDebugEnabled() )
				{
					failedMatches.add( canonicalForm );
				}
				String shortForm = thisAddress.getHostName();
				if( shortForm.equals( value ) )
				{
					if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
					{
						logger.log( Level.DEBUG, "Request source host matched condition with short form of local system: " + shortForm );
					}
					return true;
				}
				if( logger.isDebugEnabled() )
				{
					failedMatches.add( shortForm );
				}
				String ipForm = thisAddress.getHostAddress();
				if( ipForm.equals( value ) )
				{
					if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
					{
						logger.log( Level.DEBUG, "Request source host matched condition with IP of local system: " + ipForm );
					}
					return true;
				}
				if( logger.isDebugEnabled() )
				{
					failedMatches.add( ipForm );
				}
			}
			else
			{
				if( logger.isDebugEnabled() && PROXY_DEBUG_VERBOSE )
				{
					logger.log( Level.DEBUG, "Did not check request source host against canonical address for local system" );
				}
			}
		}
		catch( UnknownHostException e )
		{
			if( logger.isDebugEnabled() )
			{
				logger.log( Level.DEBUG, e, "Could not check source host condition" );
			}
		}
		if( logger.isDebugEnabled() )
		{
			logger.log( Level.DEBUG, "Request source host did not match source host condition " + value + ". Request source host was: " + Arrays.toString( failedMatches.toArray() ) );
		}
		return false;
	}

	@Override
	public boolean matchesHTTPMethod( String value )
	{
		// Case-sensitive, so condition "get" does not match a "GET" request.
		boolean matches = value.equals( request.getHTTPMethod() );
		if( logger.isDebugEnabled() )
		{
			if( PROXY_DEBUG_VERBOSE && matches )
			{
				logger.log( Level.DEBUG, "Request HTTP method matched condition: " + value );
			}
			else if( !matches )
			{
				logger.log( Level.DEBUG, "Request HTTP method " + request.getHTTPMethod() + " does not match condition: " + value );
			}
		}
		return matches;
	}

	@Override
	public boolean matchesDestinationHost( String value )
	{
		boolean matches = value.equals( request.getDestinationHost() );
		if( !matches )
		{
			try
			{
				matches = InetAddress.getByName( value ).equals( InetAddress.getByName( request.getDestinationHost() ) );
			}
			catch( UnknownHostException e )
			{
				//ignore resolving host name and simply don't match
			}
		}
		if( logger.isDebugEnabled() )
		{
			if( PROXY_DEBUG_VERBOSE && matches )
			{
				logger.log( Level.DEBUG, "Request destination host matched condition: " + value );
			}
			else if( !matches )
			{
				logger.log( Level.DEBUG, "Request destination host " + request.getDestinationHost() + " does not match condition: " + value );
			}
		}
		return matches;
	}

	@Override
	public boolean matchesDestinationPort( Integer value )
	{
		// Compared by value through Integer.equals, using the port MatchCondition parsed at
		// construction.
		boolean matches = value.equals( request.getDestinationPort() );
		if( logger.isDebugEnabled() )
		{
			if( PROXY_DEBUG_VERBOSE && matches )
			{
				logger.log( Level.DEBUG, "Request destination port matched condition: " + value );
			}
			else if( !matches )
			{
				logger.log( Level.DEBUG, "Request destination port " + request.getDestinationPort() + " does not match condition: " + value );
			}
		}
		return matches;
	}

	@Override
	public boolean matchesDestinationPath( String value )
	{
		boolean matches = value.equals( request.getDestinationPath() );
		if( logger.isDebugEnabled() )
		{
			if( PROXY_DEBUG_VERBOSE && matches )
			{
				logger.log( Level.DEBUG, "Request destination path matched condition: " + value );
			}
			else if( !matches )
			{
				logger.log( Level.DEBUG, "Request destination path " + request.getDestinationPath() + " does not match condition: " + value );
			}
		}
		return matches;
	}

	@Override
	public boolean matchesDestinationPathPrefix( String value, boolean requireSubpath )
	{
		String path = request.getDestinationPath();
		boolean matches = matchesPathPrefix( value, path, requireSubpath );
		if( logger.isDebugEnabled() )
		{
			if( PROXY_DEBUG_VERBOSE && matches )
			{
				logger.log( Level.DEBUG, "Request desintation path matched prefix condition: " + value );
			}
			else if( !matches )
			{
				logger.log( Level.DEBUG, "Request destination path " + request.getDestinationPath() + " does not match prefix condition: " + value );
			}
		}
		return matches;
	}

	private static boolean matchesPathPrefix( String expected, String actualPathQuery, boolean requireSubpath )
	{
		// Null path or prefix is treated as empty; an empty prefix matches every path, and with
		// requireSubpath every path that is non-empty and does not start with '?'.
		if( actualPathQuery == null )
			actualPathQuery = "";
		if( expected == null )
			expected = "";

		// A plain string prefix, not segment-aware: prefix "/api" also matches "/apiary".
		if( actualPathQuery.startsWith( expected ) )
		{
			if( requireSubpath )
			{
				if( isExactPath( expected, actualPathQuery ) )
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static boolean isExactPath( String expect, String actualPathQuery )
	{
		// startsWith above guarantees the path is at least as long as the prefix, so charAt is in
		// range when lengths differ. For prefix "/a": "/a" and "/a?x=1" are exact (rejected when a
		// sub-path is required), "/a/b" is not.
		return actualPathQuery.length() == expect.length() || actualPathQuery.charAt( expect.length() ) == '?';
	}

	@Override
	public boolean matchesDestinationPathTemplate( PathTemplate pathTemplate )
	{
		// Uses the raw path and query, passed separately, unlike the other path tests, which use
		// getDestinationPath.
		boolean matches = pathTemplate.matches( request.getRawPath(), request.getRawQuery() );
		if( logger.isDebugEnabled() )
		{
			if( PROXY_DEBUG_VERBOSE && matches )
			{
				logger.log( Level.DEBUG, "Request destination path matched path template condition: " + pathTemplate.getTemplate() );
			}
			else if( !matches )
			{
				// Path and query are rejoined only for the log message.
				String path = request.getRawPath();
				if( request.getRawQuery() != null )
				{
					path += "?" + request.getRawQuery();
				}
				logger.log( Level.DEBUG, "Request destination path " + path + " does not match path template condition: " + pathTemplate.getTemplate() );
			}
		}
		return matches;
	}

	@Override
	public boolean matchesHTTPHeader( String key, String value )
	{
		boolean matches = false;
		// Only the header lookup result is compared; a missing header gives null, which fails the
		// equals below and skips the quote check.
		String actual = request.getHeader( key );
		if( value.equals( actual ) )
		{
			matches = true;
		}
		else if( actual != null )
		{
			// a quoted header value also matches its unquoted content
			if( actual.length() > 1 && actual.startsWith( "\"" ) && actual.endsWith( "\"" ) )
			{
				// "\"abc\"" matches value "abc". A lone "\"" is not a quoted value and matches
				// only as itself.
				matches = value.equals( actual.substring( 1, actual.length() - 1 ) );
			}
		}
		if( logger.isDebugEnabled() )
		{
			if( PROXY_DEBUG_VERBOSE && matches )
			{
				logger.log( Level.DEBUG, "Request " + key + " header matched condition: " + value );
			}
			else if( !matches )
			{
				// actual may print as null when the header is absent.
				logger.log( Level.DEBUG, "Request " + key + " header " + actual + " does not match condition: " + value );
			}
		}
		return matches;
	}

	@Override
	public String toString()
	{
		return "RequestMatcherImpl [request=" + request + "]";
	}
}
