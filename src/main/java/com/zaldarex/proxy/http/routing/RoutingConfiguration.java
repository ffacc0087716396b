package com.zaldarex.proxy.http.routing;

import com.zaldarex.proxy.http.condition.Condition;
import com.zaldarex.proxy.http.condition.RequestMatcher;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Routing configuration.
 *
 */
public class RoutingConfiguration {
    
    /** A map of rule conditions to rule destinations. */
    private final Map<Condition, LoadBalancer> rules = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(RoutingConfiguration.class.getName());
    /**
     * The debug flag is captured once when the class loads, so changing the log level later does
     * not affect this class's output.
     */
    private static final boolean LOG_DEBUG = logger.isDebugEnabled();

    /**
     * Adds a rule to the list of rules to be checked when routing a message.
     * 
     * @param condition
     *          the rule
     * @param loadBalancer
     *          {@linkplain LoadBalancer}
     */
    public void addRule(Condition condition, LoadBalancer loadBalancer) {
        // A condition equal to an existing key replaces that rule's load balancer.
        rules.put(condition, loadBalancer);
    }
    
    /**
     * Looks up the {@linkplain LoadBalancer} to use for the given request.
     * 
     * @param matcher
     *          the request to get the load balancer for
     * @return the loadBalancer to use or null if no rules match
     */
    public LoadBalancer lookup(RequestMatcher matcher) {
        LoadBalancer loadBalancer = null;
        // HashMap iteration order is unspecified, so when several conditions match, which one wins
        // as the last match is not defined by insertion order.
        for (Condition condition : rules.keySet()) {
            if (condition.matchedBy(matcher)) {
                //assign but keep checking the remaining rules; the last match wins
                loadBalancer = rules.get(condition);
                if (LOG_DEBUG) {
                    logger.log(Level.DEBUG, "Rule condition matched. Continuing to check other rules.");
                }
            } else {
                if (LOG_DEBUG) {
                    logger.log(Level.DEBUG, "Rule condition failed. Trying next rule.");
                }
            }
        }
        if (LOG_DEBUG) {
            if (loadBalancer == null) {
                logger.log(Level.DEBUG, "No more rules to try. No match found for request.");
            } else {
                logger.log(Level.DEBUG, "No more rules to try.");
            }
        }
        return loadBalancer;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RoutingConfiguration:");
        for (Map.Entry<Condition, LoadBalancer> rule : rules.entrySet()) {
            sb.append("\n  Routing rule condition: ").append(rule.getKey()).append('\n');
            sb.append(rule.getValue());
        }
        return sb.toString();
    }
}
