/*
 * Adds the response status code and reason phrase to the shared message getters.
 */
package com.zaldarex.proxy.http.message;

public interface ResponseProxy extends MessageProxy {

	int getStatusCode();

	String getReasonPhrase();

}
