/*
 * Holds routing overrides keyed by a connection's base destination and decides which address a
 * connection or message is sent to. updateForwardingRules replaces the whole table from a proxy
 * configuration while holding the write lock. getDestinationAddress reads the table while holding
 * the read lock, so a lookup sees either the old table or the new one, never a partly rebuilt one.
 * Each routing activity becomes a matcher paired with its first destination. When no matcher
 * applies, the base destination is returned with an empty context.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.DestinationAddress;
import com.zaldarex.proxy.tcp.ForwardingRuleRegistry;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesMatcher;
import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ForwardingRuleRegistryImpl implements ForwardingRuleRegistry {

    private static final Logger log = LoggerFactory.getLogger(ForwardingRuleRegistryImpl.class);
    /**
     * Shared empty context returned with base-destination results; it is immutable, so callers
     * cannot add entries to it.
     */
    private static final Map<String, String> NO_CONTEXT = Collections.emptyMap();

    private final ServerLogger remoteLogger;

    public ForwardingRuleRegistryImpl(ServerLogger remoteLogger) {
        this.remoteLogger = remoteLogger;
    }

    /**
     * Maps base destination to matcher to override destination; it is only read or changed while
     * forwardingRulesLock is held.
     */
    private final Map<InetSocketAddress, Map<PropertiesMatcher, InetSocketAddress>> forwardingRules = new HashMap<>();
    /**
     * Fair mode grants the lock roughly in arrival order, so a pending rule update is not starved
     * by a steady stream of lookups.
     */
    private final ReadWriteLock forwardingRulesLock = new ReentrantReadWriteLock(true);

    @Override
    public DestinationAddress getDestinationAddress(ConnectionProperties connectionProperties, MessageProperties messageProperties) {
        forwardingRulesLock.readLock().lock();
        String msg = "getDestinationAddress for connectionProperties: " + connectionProperties +
            " and messageProperties: " + messageProperties;
        log.log(Level.DEBUG, msg);
        try {
            InetSocketAddress baseDestinationAddress = connectionProperties.getBaseDestinationAddress();
            if (forwardingRules.containsKey(baseDestinationAddress)) {
                Map<PropertiesMatcher, InetSocketAddress> routingOverrides = forwardingRules.get(baseDestinationAddress);
                // Should never have an existing forwardingRules entry without any map overrides, but just in case
                // something else has gone wrong overall...
                if (routingOverrides != null && !routingOverrides.isEmpty()) {
                    // Entries are visited in HashMap order, so when several matchers accept the
                    // same connection and message, the order of rules in the configuration does
                    // not decide which override is chosen.
                    for (Map.Entry<PropertiesMatcher, InetSocketAddress> rule : routingOverrides.entrySet()) {
                        PropertiesMatcher propertiesMatcher = rule.getKey();
                        if (propertiesMatcher.matches(connectionProperties, messageProperties)) {
                            InetSocketAddress destinationAddress = rule.getValue();
                            if (destinationAddress != null) {
                                msg = "Returning destinationAddress: " + destinationAddress;
                                log.log(Level.DEBUG, msg);
                                // The context records the id of the activity whose matcher
                                // accepted the request.
                                Map<String, String> context = new HashMap<>();
                                context.put("Activity Id", propertiesMatcher.getActivityId());
                                return new DestinationAddress(destinationAddress, context);
                            }
                        }
                    }
                }
            }
            // Reached when the base destination has no overrides or none of its matchers accept,
            // so the connection's own base destination is used.
            msg = "Returning baseDestinationAddress: " + baseDestinationAddress;
            log.log(Level.DEBUG, msg);
            return new DestinationAddress(baseDestinationAddress, NO_CONTEXT);
        } finally {
            forwardingRulesLock.readLock().unlock();
        }
    }

    @Override
    public void updateForwardingRules(Proxy.Configuration configuration) {
        forwardingRulesLock.writeLock().lock();
        try {
            List<Proxy.Rule> ruleList = configuration.getStubsList();
            // The table is cleared before it is rebuilt, so rules absent from the new
            // configuration stop applying; an empty or null list leaves every lookup on its base
            // destination.
            forwardingRules.clear();

            if (ruleList != null && !ruleList.isEmpty()) {
                for (Proxy.Rule rule : ruleList) {
                    // Each activity in a rule yields its own matcher, built from the rule's shared
                    // condition and that activity's id, so a rule with two routing activities can
                    // add two entries.
                    for (Proxy.Activity activity : rule.getActivitiesList()) {
                        Proxy.Condition overallCondition = rule.getCondition();
                        Proxy.RoutingActivity routingActivity = activity.getRoutingActivity();

                        PropertiesMatcher matcher = createPropertiesMatcher(overallCondition, routingActivity);

                        // We map BASE DESTINATION => PROPERTIES MATCHER => new DESTINATION (host and port pairing)

                        InetSocketAddress baseDestinationAddress = matcher.getBaseDestinationAddress();

                        // An activity adds nothing if its matcher has no base destination or its
                        // destination list is empty.
                        if (baseDestinationAddress != null) {
                            List<Proxy.Address> destinationsList = routingActivity.getDestinationsList();
                            if (destinationsList != null && !destinationsList.isEmpty()) {
                                // Only interested in the first address in the Proxy.RoutingActivity.Destinations list
                                Proxy.Address firstAddress = destinationsList.get(0);
                                // Example: the destinations [hostA:9000, hostB:9001] become
                                // hostA:9000 alone.
                                InetSocketAddress newDestinationAddress = new InetSocketAddress(firstAddress.getHost(), firstAddress.getPort());

                                if (!forwardingRules.containsKey(baseDestinationAddress)) {
                                    forwardingRules.put(baseDestinationAddress, new HashMap<PropertiesMatcher, InetSocketAddress>());
                                }

                                // Putting a matcher equal to one already stored under this base
                                // replaces the earlier destination.
                                forwardingRules.get(baseDestinationAddress).put(matcher, newDestinationAddress);
                                String msg =
                                    "Added forwarding rule for baseDestinationAddress: " + baseDestinationAddress +
                                        ", matcher: " + matcher +
                                        " => " + newDestinationAddress;
                                log.log(Level.DEBUG, msg);
                                remoteLogger.info(msg);
                            }
                        }
                    }
                }
            } else {
                String msg = "No rules, will revert all existing forwarding rules to base";
                log.log(Level.INFO, msg);
                remoteLogger.info(msg);
            }
        } finally {
            forwardingRulesLock.writeLock().unlock();
        }
    }

    private PropertiesMatcher createPropertiesMatcher(Proxy.Condition overallCondition,
                                                      Proxy.RoutingActivity routingActivity) {
        // The matcher is built from the rule's condition and the activity id; that id later
        // becomes the Activity Id in lookup contexts.
        return PropertiesMatcherFactory.builder(overallCondition, routingActivity.getId()).build().getPropertiesMatcher();
    }
}
