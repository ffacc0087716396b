/*
 * Declares getters for an HTTP message: receive time, version, headers by name or by cursor, and
 * the body as bytes or text.
 */
package com.zaldarex.proxy.http.message;

import java.nio.charset.Charset;

public interface MessageProxy {

	long getTimeReceived();

	String getHTTPVersion();

	HeaderCursor getHeaderCursor();

	String getHeader(String headerName);

	int getContentLength();

	Charset getContentCharset();

	byte[] getContent();

	String getContentText();

}
