/*
 * Keeps an ordered list of activity destinations and hands the whole list, with the request, to a
 * replaceable strategy that picks one; round robin is used unless another strategy is set.
 */
package com.zaldarex.proxy.http.routing;

import com.zaldarex.proxy.http.condition.RequestMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Balances requests across a set of activity destinations.
 *
 */
public class LoadBalancer {
    
    private final List<ActivityDestination> destinations = new ArrayList<ActivityDestination>();
    
    private LoadBalancingStrategy strategy = new RoundRobinStrategy();
    
    public void addDestination(String activityId, Destination destination) {
        // The new entry is compared with each existing one using ActivityDestination.equals, and
        // an equal entry is silently ignored.
        ActivityDestination newActivityDestination = new ActivityDestination(activityId, destination.getEndpoint());
        for (ActivityDestination dest: destinations) {
            if (dest.equals(newActivityDestination))
                return;
        }
        
        destinations.add(newActivityDestination);
    }
    
    public void removeDestination(Destination destination) {
        destinations.remove(destination);
    }
    
    public void setStrategy(LoadBalancingStrategy strategy) {
        this.strategy = strategy;
    }
    
    public ActivityDestination dispatch(RequestMatcher matcher) {
        // With the default round-robin strategy an empty list makes dispatch throw
        // IndexOutOfBoundsException, so callers can check hasDestinations first.
        return strategy.dispatch(destinations, matcher);
    }
    
    public boolean hasDestinations() {
        return destinations.size() > 0;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("  LoadBalancer (strategy: ").append(strategy).append("):");
        for (ActivityDestination destination: destinations) {
            sb.append("\n    ").append(destination);
        }
        
        return sb.toString();
    }
}
