// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.interceptor;

import com.brideto.membrane.core.exchange.Exchange;

/**
 * Sees each exchange of a router: the request before it is forwarded, the response before it is
 * sent back. Both continue unless overridden.
 */
public abstract class AbstractInterceptor {
    public Outcome handleRequest(Exchange exc) throws Exception {
        return Outcome.CONTINUE;
    }

    public Outcome handleResponse(Exchange exc) throws Exception {
        return Outcome.CONTINUE;
    }
}
