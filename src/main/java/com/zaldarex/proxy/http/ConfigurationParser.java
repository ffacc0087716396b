package com.zaldarex.proxy.http;

import com.zaldarex.proxy.http.condition.Condition;
import com.zaldarex.proxy.http.condition.Match;
import com.zaldarex.proxy.http.recording.RecordingConfiguration;
import com.zaldarex.proxy.http.routing.Destination;
import com.zaldarex.proxy.http.routing.LoadBalancer;
import com.zaldarex.proxy.http.routing.RoundRobinStrategy;
import com.zaldarex.proxy.http.routing.RoutingConfiguration;
import com.zaldarex.vie.comms.proxy.Proxy;

public class ConfigurationParser {

	public static RoutingConfiguration parseRoutingConfiguration(Proxy.Configuration configuration) {
		RoutingConfiguration routingConfiguration = new RoutingConfiguration();

        // Each stub rule gets its own round-robin balancer. It covers every destination of every
        // HTTP activity in that rule.
        for (Proxy.Rule rule : configuration.getStubsList()) {
            Condition condition = getCondition(rule.getCondition());

            LoadBalancer balancer = new LoadBalancer();

            for (Proxy.Activity activity : rule.getActivitiesList()) {
                Proxy.HTTPRoutingActivity httpActivity = activity.getHttpActivity();

                for (Proxy.HTTPRoutingActivity.HTTPRoute destination : httpActivity.getDestinationsList()) {
                    // The port is turned into a String, so 8080 becomes "8080".
                    balancer.addDestination(httpActivity.getId(), new Destination(destination.getHost(), String.valueOf(destination.getPort())));
                }
            }
            balancer.setStrategy(new RoundRobinStrategy());
            // A rule with no HTTP destinations (a TCP proxy rule), or whose condition the HTTP side
            // cannot evaluate (null), is not one to route by.
            if (condition != null && balancer.hasDestinations()) {
                routingConfiguration.addRule(condition, balancer);
            }
        }

		return routingConfiguration;
	}

	public static RecordingConfiguration parseRecordingConfiguration(Proxy.Configuration configuration) {
        RecordingConfiguration recordingConfiguration = new RecordingConfiguration();

        for (Proxy.Rule rule : configuration.getRecordersList()) {
            Condition condition = getCondition(rule.getCondition());
            // A condition the HTTP side cannot evaluate (a TCP proxy rule's) records no request.
            if (condition == null) {
                continue;
            }

            for (Proxy.Activity activity : rule.getActivitiesList()) {
                Proxy.RecordingActivity recording = activity.getRecording();

                // Each recording activity adds a separate rule, and all of them share the rule's
                // condition.
                recordingConfiguration.addRule(condition, recording.getId(), recording.getUrl());
            }
        }

        return recordingConfiguration;
	}

    /**
     * Builds the Condition tree recursively, as Match.transform does for every condition type;
     * null for a type the HTTP side has no Condition for.
     */
    private static Condition getCondition(Proxy.Condition condition) {
        return Match.transform(condition);
    }
}
