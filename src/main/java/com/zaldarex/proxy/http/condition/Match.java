package com.zaldarex.proxy.http.condition;

import com.zaldarex.vie.comms.proxy.Proxy;

/**
 *
 * Avoids need to write new subclasses of Condition for each new match criteria added.
 *
 */
public enum Match
{
	SOURCE_HOST,
	HTTP_METHOD,
	DESTINATION_HOST,
	DESTINATION_PORT,
	DESTINATION_PATH,
	DESTINATION_PATH_PREFIX,
	HTTP_HEADER,
	DESTINATION_PATH_TEMPLATE;

	/**
	 * Wraps the value in a MatchCondition of this type; the constructor parses it per type, so a
	 * bad port or header text fails here.
	 */
	public Condition value( String value )
	{
		return new MatchCondition( this, value );
	}

	/**
	 * Converts a Proxy.Condition tree into Conditions recursively; AND, OR and NOT recurse into
	 * their sub-conditions. Unhandled types (such as the TCP proxy's) give null, which a parent
	 * keeps as an operand that no request matches.
	 */
	public static Condition transform( Proxy.Condition condition )
	{
		String value = condition.getStringCondition();
		switch ( condition.getType() )
		{
			case AND:
				return new CompositeCondition( CompositeCondition.Operation.AND, transform( condition.getFirstCondition() ), transform( condition.getSecondCondition() ) );
			case OR:
				return new CompositeCondition( CompositeCondition.Operation.OR, transform( condition.getFirstCondition() ), transform( condition.getSecondCondition() ) );
			case NOT:
				return Condition.not( transform( condition.getFirstCondition() ) );
			case SOURCE_HOST:
				return SOURCE_HOST.value( value );
			case HOST:
				return DESTINATION_HOST.value( value );
			case URL:
				return DESTINATION_PATH.value( value );
			case URL_PREFIX:
				// "Only subpaths" is encoded by prefixing REQUIRE_SUBPATH to the value, which the
				// MatchCondition constructor strips again.
				if( condition.hasPropertyName() && "Only subpaths".equals( condition.getPropertyName() ) )
				{
					return DESTINATION_PATH_PREFIX.value( MatchCondition.REQUIRE_SUBPATH + value );
				}
				return DESTINATION_PATH_PREFIX.value( value );
			case URL_TEMPLATE:
				return DESTINATION_PATH_TEMPLATE.value( value );
			case PORT:
				return DESTINATION_PORT.value( String.valueOf( condition.getIntCondition() ) );
			case HEADER:
				// Key and value are joined with "=" and split at the first "=", so the header name
				// must not contain "=" while the value may.
				return HTTP_HEADER.value( condition.getHeaderName() + "=" + value );
			case METHOD:
				return HTTP_METHOD.value( value );
			default:
				return null;
		}
	}
}
