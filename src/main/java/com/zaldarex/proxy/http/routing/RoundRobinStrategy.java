/*
 * Cycles through the destination list, wrapping back to the first entry; dispatch is synchronized,
 * so concurrent calls advance the shared index one at a time.
 */
package com.zaldarex.proxy.http.routing;

import com.zaldarex.proxy.http.condition.RequestMatcher;

import java.io.Serializable;
import java.util.List;

/**
 * RoundRobin load balancing strategy.
 */
public class RoundRobinStrategy implements LoadBalancingStrategy, Serializable {
    
    private static final long serialVersionUID = -1128691010052001365L;
    
    private int last = -1;

    @Override
    public synchronized ActivityDestination dispatch(List<ActivityDestination> destinations, RequestMatcher matcher) {
        last++;
        // With three destinations, an index of 2 steps to 3, which resets to 0; this reset also
        // handles a list that has shrunk.
        if (last >= destinations.size())
            last = 0;
        return destinations.get(last);
    }
    
    @Override
    public String toString() {
        return "RoundRobinStrategy [last=" + last + "]";
    }
}
