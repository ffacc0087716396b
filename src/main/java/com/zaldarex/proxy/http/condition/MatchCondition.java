/*
 * Holds one leaf test of a condition tree, a Match type plus its operand, parsed once in the
 * constructor into the form the matching call needs, so matchedBy only has to pass it to the
 * RequestMatcher method for that type. The constructor turns a "!"-prefixed path prefix into a
 * requireSubpath flag, port text into an Integer, header "name=value" text into key and value, and
 * template text into a PathTemplate. equals and hashCode agree on type, value, key, requireSubpath
 * and pathTemplate. Each instance counts as one clause, and as one header clause only when its
 * type is HTTP_HEADER.
 */
package com.zaldarex.proxy.http.condition;

import com.talnoro.a3.http.pathtemplate.PathTemplate;

import java.io.Serializable;
import java.util.Objects;

public final class MatchCondition extends Condition implements Serializable
{
	private static final long serialVersionUID = -743551226167329050L;

	// value of this non-key char is a prefix to the value for a 'matchesDestinationPathPrefix' condition, and indicates
	// that only something with more characters after the matched prefix can match (i.e. a strict sub-path of the
	// matched URL). This will ignore the query string.
	public static final String REQUIRE_SUBPATH = "!";

	private final Match type;
	private String value;
	/**
	 * Set only for DESTINATION_PORT, parsed from value, which keeps the original text.
	 */
	private Integer integerValue;
	/**
	 * Header name, set only for HTTP_HEADER; value then holds the expected header value.
	 */
	private String key;
	private boolean requireSubpath;
	/**
	 * Set only for DESTINATION_PATH_TEMPLATE; value is left unset for that type.
	 */
	private PathTemplate pathTemplate;

	MatchCondition(Match type, String value)
	{
		this.type = type;
		switch ( type )
		{
			case DESTINATION_PATH_PREFIX:
				// "!/api" becomes value "/api" with requireSubpath true; a null value takes the
				// else branch and stays null.
				if( value != null && value.startsWith( REQUIRE_SUBPATH ) )
				{
					this.value = value.substring( REQUIRE_SUBPATH.length() );
					this.requireSubpath = true;
				}
				else
				{
					this.value = value;
				}
				break;
			case DESTINATION_PATH_TEMPLATE:
				this.pathTemplate = new PathTemplate( value );
				break;
			case DESTINATION_PORT:
				// Non-numeric text throws NumberFormatException here, so a bad port fails when the
				// condition is built rather than when it is matched.
				this.integerValue = Integer.parseInt( value );
				this.value = value;
				break;
			case HTTP_HEADER:
				// The limit of 2 splits only at the first '=', so "Accept=a=b" gives key "Accept"
				// and value "a=b"; text with no '=' yields one element and is rejected below.
				String [] pair = value.split( "=", 2 );
				if( pair.length != 2 )
					throw new IllegalArgumentException( "Failed to extract key and value from text: " + value );
				this.key = pair[0];
				this.value = pair[1];
				break;
			default:
				this.value = value;
		}
	}

	@Override
	public boolean matchedBy( RequestMatcher matcher )
	{
		// Every current Match constant has a case, so the default branch is reached by none of
		// them.
		switch ( type )
		{
			case DESTINATION_PATH_PREFIX:
				return matcher.matchesDestinationPathPrefix( value, requireSubpath );
			case DESTINATION_PORT:
				return matcher.matchesDestinationPort( integerValue );
			case DESTINATION_PATH:
				return matcher.matchesDestinationPath( value );
			case DESTINATION_PATH_TEMPLATE:
				return matcher.matchesDestinationPathTemplate( pathTemplate );
			case HTTP_HEADER:
				return matcher.matchesHTTPHeader( key, value );
			case HTTP_METHOD:
				return matcher.matchesHTTPMethod( value );
			case DESTINATION_HOST:
				return matcher.matchesDestinationHost( value );
			case SOURCE_HOST:
				return matcher.matchesSourceHost( value );
			default:
				return false;
		}
	}

	@Override
	public boolean overlaps( Condition condition )
	{
		if( condition instanceof MatchCondition )
		{
			MatchCondition other = (MatchCondition)condition;
			// Two leaf tests of different types can both hold for one request, so they overlap;
			// two of the same type overlap only when equal, e.g. HOST "a" and HOST "b" do not.
			return type != other.type || equals( condition );
		}
		// For any other kind of condition the question is handed to that condition with this one
		// as argument.
		return condition.overlaps( this );
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses every field that equals compares; the routing and recording configurations key
		// their rules by condition.
		result = prime * result + ( ( type == null ) ? 0 : type.hashCode() );
		result = prime * result + ( ( value == null ) ? 0 : value.hashCode() );
		result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
		result = prime * result + ( requireSubpath ? 1 : 0 );
		result = prime * result + ( ( pathTemplate == null ) ? 0 : pathTemplate.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		MatchCondition other = (MatchCondition)obj;
		if( type != other.type )
			return false;
		if( value == null )
		{
			if( other.value != null )
				return false;
		}
		else if( !value.equals( other.value ) )
			return false;
		// integerValue is not compared, since for ports it is derived from value, which is.
		return Objects.equals( key, other.key ) && requireSubpath == other.requireSubpath
			&& Objects.equals( pathTemplate, other.pathTemplate );
	}

	@Override
	public String toString()
	{
		return type + " matches " + value;
	}

	@Override
	public int getNumberOfClauses()
	{
		return 1;
	}

	@Override
	public int getNumberOfHeaderClauses()
	{
		// Lets callers count header tests separately from the total clause count.
		return type == Match.HTTP_HEADER ? 1 : 0;
	}

}
