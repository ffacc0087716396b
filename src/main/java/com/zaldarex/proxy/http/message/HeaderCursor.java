/*
 * Declares a cursor that steps through header name and value pairs.
 */
package com.zaldarex.proxy.http.message;

public interface HeaderCursor {

	boolean next();

	String getName();

	String getValue();

}
