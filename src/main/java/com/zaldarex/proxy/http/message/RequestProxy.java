package com.zaldarex.proxy.http.message;

import org.w3c.dom.Document;

/**
 * Request view exposing its source, its destination and path-based access to its content.
 */
public interface RequestProxy extends MessageProxy {

	String getSourceHost();

	String getHTTPMethod();

	String getURI();

	String getDestinationHost();

	/**
	 * Boxed Integer; the recording engine calls toString on it, so it must be non-null when
	 * recorders match.
	 */
	Integer getDestinationPort();

	String getDestinationPath();

	/**
	 * The path and query as received, still percent-encoded (path templates match these).
	 */
	String getRawPath();

	String getRawQuery();

	Object getElementAtPath(String... pathNodes);

	String getTextAtPath(String... pathNodes);

	Document getDocument();
}
