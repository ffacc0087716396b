package com.zaldarex.proxy.http.routing;

import com.zaldarex.proxy.http.condition.RequestMatcher;
import com.zaldarex.proxy.http.message.ExchangeProxy;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Intelligent http routing engine.
 */
public class RoutingEngine {

    private static final Logger logger = LoggerFactory.getLogger(RoutingEngine.class.getName());

    /** The current routing configuration. */
    private RoutingConfiguration configuration;

    /**
     * The read/write lock. This is used to prevent the configuration being changed while requests are being routed, but requests can still
     * be routed concurrently.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock read = lock.readLock();
    private final Lock write = lock.writeLock();

    /**
     * Creates a new routing engine.
     */
    public RoutingEngine() {
        this.configuration = new RoutingConfiguration();
    }

    /**
     * Sets the new configuration to use.
     * 
     * @param configuration
     *          the configuration
     */
    public void setConfiguration(RoutingConfiguration configuration) {
        // Unlocking is not in a finally block; if logging the configuration throws, the write lock
        // stays held and all later routing blocks.
        write.lock();
        if (logger.isDebugEnabled()) {
            logger.log(Level.DEBUG, "Applying new routing configuration. %s",configuration);
        }
        this.configuration = configuration;
        write.unlock();
    }

    /**
     * Process the request.
     * 
     * @param exchangeProxy
     *          the proxy
     * @return the endpoint
     */
    public TCPEndpoint handleRequest(ExchangeProxy exchangeProxy) {
        TCPEndpoint hostAndPort = null;
        RequestMatcher matcher = exchangeProxy.getRequestMatcher();
        // Only the lookup holds the read lock; dispatch runs on the returned load balancer, which
        // may belong to a configuration replaced meanwhile.
        LoadBalancer loadBalancer = lookup(matcher);

        if (loadBalancer != null) {
            ActivityDestination activityDestination = loadBalancer.dispatch(matcher);
            exchangeProxy.setRoutingActivity(activityDestination.getActivityId());
            hostAndPort = activityDestination.getEndpoint();
        }

        // Null means no rule matched and no routing activity was set on the exchange.
        return hostAndPort;
    }

    /**
     * Looks up the {@linkplain LoadBalancer} to use for the given request.
     * 
     * @param matcher
     *          the request to get the load balancer for
     * @return the loadBalancer to use or null if no rules match
     */
    private LoadBalancer lookup(RequestMatcher matcher) {
        read.lock();
        try {
            return configuration.lookup(matcher);
        } finally {
            read.unlock();
        }
    }
}
