package com.zaldarex.proxy.http.routing;

import com.zaldarex.proxy.http.condition.RequestMatcher;

import java.util.List;

/**
 * Interface of all load balancing strategies.
 */
public interface LoadBalancingStrategy {

    /**
     * Dispatch the request to the given destinations.
     * 
     * @param destinations
     *          the destinations
     * @param matcher
     *          the request
     * @return the activityDestination to use
     */
    ActivityDestination dispatch(List<ActivityDestination> destinations, RequestMatcher matcher);

    /**
     * All load balancing strategies should have a useful toString method.
     */
    @Override
    String toString();
}
