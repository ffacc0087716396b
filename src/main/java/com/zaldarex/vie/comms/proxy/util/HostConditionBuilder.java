package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy.Condition;
import com.zaldarex.vie.comms.proxy.Proxy.Condition.Type;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains methods for building host conditions for use during switch over.
 *
 */
public class HostConditionBuilder {

    /**
     * Shared by every instance; each log call here is a warning that a fallback was taken, never a
     * hard failure.
     */
    private static final Logger logger = LoggerFactory.getLogger(HostConditionBuilder.class);

    /**
     * Names treated as the loopback host. Each is both added as a HOST alternative and used to
     * spot when the local machine's own name is only a loopback alias.
     */
    private static String[] LOCAL_HOST_NAMES = {
        "localhost",
        "127.0.0.1",
        "0:0:0:0:0:0:0:1"
    };

    /**
     * Builds the URL condition for the connectionURL whose host has to be replaced with a different value in
     * order to make it accessible from current client.
     * @param connectionURL connectionURL
     * @param hostname hostname
     * @return URL condition for a connection URL
     */
    public Condition buildURLConditionForConnection(String connectionURL, String hostname) {
        // Default condition is for the full connectionURL
        Condition condition = null;

        // A null hostname skips host rewriting entirely, so the result matches the exact
        // connection URL only.
        if (hostname != null) {
            try {
                // Any exception from resolution or conversion is logged and swallowed, so the
                // caller always gets a usable condition.
                Condition hostCondition = buildHostConditions(hostname);

                condition = convertToURLCondition(connectionURL, hostname, hostCondition);
            } catch (Exception e) {
                logger.log(Level.WARNING, e, "Unable to build condition for hostname: " + hostname);
            }
        }

        // Fallback used when hostname is null or building failed: a single URL condition equal to
        // the whole connectionURL.
        if (condition == null) {
            Condition.Builder builder = Condition.newBuilder();
            builder.setType(Type.URL);
            builder.setStringCondition(connectionURL);
            condition = builder.build();
        }
        return condition;
    }

    /**
     * Given a host returns the host conditions
     * @param hostname the hostname
     * @return A HOST condition for this address.
     */
    public Condition buildHostConditions (String hostname) throws Exception {

        // The given hostname is recorded first so the resolved-name permutations below never add a
        // duplicate HOST condition for it.
        Condition merged = null;
        Set<String> existingHostnames = new HashSet<String>();
        existingHostnames.add(hostname);
        merged = buildConditionForHost(hostname, false);

        boolean addLocalAddresses = false;
        Condition secondaryConditions = null;
        try {
            // On UnknownHostException secondaryConditions stays null and addLocalAddresses stays
            // false, so the non-loopback branch runs and will also fail to resolve and log again.
            InetAddress addresses[] = InetAddress.getAllByName(hostname);
            secondaryConditions = buildHostnamePermutations(addresses, existingHostnames, false);

            for (InetAddress address : addresses) {
                // One loopback address among the results is enough to treat the whole host as
                // local.
                if (address.isLoopbackAddress()) {
                    addLocalAddresses = true;
                    break;
                }
            }
        } catch (UnknownHostException e) {
            logger.log(Level.WARNING, "Failed to resolve hostname " + hostname);
        }

        /*
         * For loop back address add local IP address as the target host and
         * let conditions be as (local IP AND remote host name) OR
         * (local host name).
         */
        if (addLocalAddresses) {
            // Build for local name
            for (String local : LOCAL_HOST_NAMES) {
                // Set.add returns false for a name already present, so each loopback name is added
                // at most once.
                if (existingHostnames.add(local)) {
                    Condition c = buildConditionForHost(local, false);
                    secondaryConditions = mergeWithOr(secondaryConditions, c);
                }
            }

            // The machine's own name replaces hostname from here on; the original hostname
            // survives only inside merged.
            InetAddress localAddress = InetAddress.getLocalHost();
            hostname = localAddress.getHostName();
            // If the local name is itself a loopback name it adds nothing new, so the source-host
            // branch is skipped.
            for (String local : LOCAL_HOST_NAMES) {
                if (local.equals(hostname)) {
                    hostname = null;
                }
            }

            if (hostname != null) {
                // Build source host for condition
                Condition sourceHostConditions = null;
                // Only non-loopback addresses become SOURCE_HOST conditions. If all are loopback,
                // sourceHostConditions stays null and the AND below reduces to the secondary
                // conditions alone.
                InetAddress remoteAddresses[] = InetAddress.getAllByName(hostname);
                for (InetAddress remoteAddress : remoteAddresses) {
                    if (!remoteAddress.isLoopbackAddress()) {
                        Condition c = buildConditionForHost(remoteAddress.getHostAddress(), true);
                        sourceHostConditions = mergeWithOr(sourceHostConditions, c);
                    }
                }

                // Gives (original host OR its permutations OR loopback names) AND (any
                // non-loopback local IP as source).
                secondaryConditions = mergeWithOr(merged, secondaryConditions);
                sourceHostConditions = mergeWithAnd(sourceHostConditions, secondaryConditions);

                // Reset merge condition and hostname conditions
                existingHostnames.clear();
                merged = null;
                secondaryConditions = null;

                existingHostnames.add(hostname);
                merged = buildConditionForHost(hostname, false);
                secondaryConditions = buildHostnamePermutations(remoteAddresses, existingHostnames, false);
                // Final shape: local name OR its permutations OR the source-qualified original
                // host conditions.
                secondaryConditions = mergeWithOr(secondaryConditions, sourceHostConditions);
            }

        } else {
            /*
             * If the hostname is not a loop back address then conditions are
             * built in this way: ((remote IP) AND (127.0.0.1, localhost, 0:0:0:0:0:0:0:1))
             * e.g., ((203.0.113.17) AND (localhost))
             */

            try {
                Condition hostConditions = null;
                InetAddress remoteAddresses[] = InetAddress.getAllByName(hostname);
                for (InetAddress remoteAddress : remoteAddresses) {
                    Condition c = buildConditionForHost(remoteAddress.getHostAddress(), true);
                    hostConditions = mergeWithOr(hostConditions, c);
                }

                // Build condition for loop back address
                Condition localConditions = null;
                for (String local : LOCAL_HOST_NAMES) {
                    Condition c = buildConditionForHost(local, false);
                    localConditions = mergeWithOr(localConditions, c);
                }
                // A connection to any loopback name qualifies only when its source is one of the
                // remote host's addresses.
                localConditions = mergeWithAnd(hostConditions, localConditions);

                secondaryConditions = mergeWithOr(secondaryConditions, localConditions);

            } catch (UnknownHostException e) {
                logger.log(Level.WARNING, "Failed to resolve hostname " + hostname);
            }
        }

        // Merge host conditions
        merged = mergeWithOr(merged, secondaryConditions);
        // Null only if hostname itself built no condition, which buildConditionForHost never
        // allows, so a non-null tree is returned.
        return merged;
    }

    /**
     * Converts a HOST condition to an URL condition
     * @param connectionURL the connection URL
     * @param hostname the hostname
     * @param condition the condition to convert
     * @return an URL condition that corresponds to the host condition passed in.
     */
    private Condition convertToURLCondition(String connectionURL, String hostname, Condition condition) {
        // toBuilder keeps the type and children; only HOST leaves are rewritten, and
        // AND/OR/SOURCE_HOST nodes keep their type.
        Condition.Builder builder = condition.toBuilder();

        if (condition.getType() == Type.HOST) {
            String host = condition.getStringCondition();
            // Only the host part is replaced: the first occurrence after a '/', '@', '[' or '=' (the
            // authority, user info, an IPv6 literal or a host property), so a scheme equal to the
            // host name, or a later database name, is kept.
            String urlConnection = connectionURL.replaceFirst("(?<=[/@\\[=])" + Pattern.quote(hostname), Matcher.quoteReplacement(host));
            builder.setType(Type.URL);
            builder.setStringCondition(urlConnection);
        }

        // Change conditions recursively
        if (condition.hasFirstCondition()) {
            // The recursion rebuilds both branches so every HOST leaf in the tree becomes a URL
            // condition.
            Condition first = condition.getFirstCondition();
            builder.setFirstCondition(convertToURLCondition(connectionURL, hostname, first));
        }

        if (condition.hasSecondCondition()) {
            Condition second = condition.getSecondCondition();
            builder.setSecondCondition(convertToURLCondition(connectionURL, hostname, second));
        }

        return builder.build();
    }

    /**
     * Builds a condition for a connection that matches a hostname
     * @param hostname the hostname
     * @return a HOST condition for this hostname.
     */
    private Condition buildConditionForHost(String hostname, boolean sourceHost) {
        Condition.Builder builder = Condition.newBuilder();

        // sourceHost selects whether the string must match the connection's source or its target
        // host.
        if (sourceHost) {
            builder.setType(Type.SOURCE_HOST);
        } else {
            builder.setType(Type.HOST);
        }
        builder.setStringCondition(hostname);

        return builder.build();
    }

    private Condition buildHostnamePermutations(InetAddress[] addresses, Set<String> existingHostnames, boolean sourceHost) {

        // Merge condition for all host names.
        Condition first = null;
        for (InetAddress address : addresses) {
            Condition c = buildHostnamePermutations(address, existingHostnames, sourceHost);
            // The new condition is placed first, so later addresses end up at the front of the OR
            // chain; null results are skipped by mergeWithOr.
            first = mergeWithOr(c, first);
        }

        return first;
    }

    /**
     * Merges the hostname, canonical hostname and host address into a single condition.
     * @return a condition that is hostname OR canonical name OR host address
     */
    private Condition buildHostnamePermutations(InetAddress address, Set<String> existingHostnames, boolean sourceHost) {
        // Returns null when all three forms of the address were already in existingHostnames.
        Condition first = null;

        // Build host condition for the full name.
        String option = address.getHostName();

        // Each form is added to existingHostnames as it is used, so the set is mutated for later
        // calls by the caller.
        if (existingHostnames.add(option)) {
            Condition host = buildConditionForHost(option, sourceHost);
            first = mergeWithOr(first, host);
        }

        // The canonical name may need a reverse lookup and often equals getHostName, in which case
        // it is skipped.
        option = address.getCanonicalHostName();

        if (existingHostnames.add(option)) {
            Condition host = buildConditionForHost(option, sourceHost);
            first = mergeWithOr(first, host);
        }

        option = address.getHostAddress();

        if (existingHostnames.add(option)) {
            Condition host = buildConditionForHost(option, sourceHost);
            first = mergeWithOr(first, host);
        }

        return first;
    }

    /**
     * Null inputs are ignored: both null gives null, one null gives the other, so callers can fold
     * from a null start.
     */
    private Condition mergeWithOr(Condition first, Condition second) {
        if (first != null && second != null) {
            Condition.Builder orCondition = Condition.newBuilder();
            orCondition.setType(Type.OR);
            orCondition.setFirstCondition(first);
            orCondition.setSecondCondition(second);
            first = orCondition.build();
        } else if (second != null) {
            // first is null ... just use second
            first = second;
        }
        return first;
    }

    /**
     * Same null handling as mergeWithOr, so an AND with a missing side reduces to the other side
     * rather than failing.
     */
    private Condition mergeWithAnd(Condition first, Condition second) {
        if (first != null && second != null) {
            Condition.Builder andCondition = Condition.newBuilder();
            andCondition.setType(Type.AND);
            andCondition.setFirstCondition(first);
            andCondition.setSecondCondition(second);
            first = andCondition.build();
        } else if (second != null) {
            // first is null ... just use second
            first = second;
        }
        return first;
    }

}
