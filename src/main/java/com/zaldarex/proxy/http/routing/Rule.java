/*
 * Immutable, serializable value pairing an identifying UUID with a Condition and the TCPEndpoint
 * that messages matching it should go to; the condition is held here, and this class never
 * evaluates it.
 */
package com.zaldarex.proxy.http.routing;

import com.zaldarex.proxy.http.condition.Condition;
import com.zaldarex.proxy.tcp.TCPEndpoint;

import java.io.Serializable;
import java.util.UUID;

/**
 * A rule to route http messages.
 */
public class Rule implements Serializable {

    private static final long serialVersionUID = 4319301266987661003L;

    private final UUID id;
    private final Condition condition;
    private final TCPEndpoint destination;

    /**
     * Stores all three arguments as given, with no null checks, so each getter returns exactly
     * what the constructor received.
     */
    public Rule(UUID id, Condition condition, TCPEndpoint destination) {
        this.id = id;
        this.condition = condition;
        this.destination = destination;
    }

    public UUID getId() {
        return id;
    }

    public Condition getCondition() {
        return condition;
    }

    public TCPEndpoint getDestination() {
        return destination;
    }

}
