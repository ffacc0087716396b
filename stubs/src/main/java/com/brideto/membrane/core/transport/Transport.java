// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.transport;

import com.brideto.membrane.core.interceptor.AbstractInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interceptors every exchange of a router runs through, in order (responses in reverse).
 */
public class Transport {
    private final List<AbstractInterceptor> interceptors = new CopyOnWriteArrayList<>();

    public List<AbstractInterceptor> getInterceptors() {
        return interceptors;
    }
}
