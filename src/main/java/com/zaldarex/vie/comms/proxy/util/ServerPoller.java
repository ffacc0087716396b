package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.observation.ObservationClient;
import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.util.ObjectCommunicator;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;
import com.zaldarex.vie.comms.util.ObjectPoller;
import com.zaldarex.vie.comms.util.PlainThreadFactory;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A <code>ServerPoller</code> maintains proxy server interactions.
 */
public class ServerPoller {
    /**
     * An object that is notified when the proxy has been registered with the Rational Test Control Panel.
     * This notification occurs prior to any configuration poller requests.
     * 
     */
    public interface ServerRegistrationCallback {
        /**
         * Informs the client that the proxy has been registered and gives the unique identifier for the proxy.
         * 
         * @param details the details of the registered proxy
         */
        void registered(RegistrationDetails details);
    }

    private static final String CONFIGURATION_PATH = "rest/proxy/config/";

    private static final String OBSERVATION_PATH = "rest/proxy/observation/";

    private static final int DEFAULT_CONFIGURATION_POLL_INTERVAL = 5; // seconds
    private static final int DEFAULT_REGISTRATION_POLL_INTERVAL = 30; // seconds
    private static final Logger logger = LoggerFactory.getLogger(ServerPoller.class);

    private static final String REGISTRATION_PATH = "rest/proxy/register";
    private final ProxyConfigurationChangeHandler configurationChangeHandler;
    private final ObjectCommunicator<Proxy.Configuration> configurationCommunicator;
    private volatile ObjectPoller<Proxy.Configuration> configurationPoller;
    private Proxy.Configuration.Builder configurationBuilder;
    private final URI configurationURI;
    private volatile String id;
    private final ObjectCommunicator<Proxy.Registration> registrationCommunicator;
    private final ProxyRegistrationFactory registrationFactory;
    private volatile ObjectPoller<Proxy.Registration> registrationPoller;
    private final URL registrationURL;
    private final ServerLogger serverLogger;

    private final List<ServerRegistrationCallback> idCallbacks;

    private final ThreadFactory factory;
    private final ObjectCommunicatorImpl.SecurityToken securityToken;

    private final ObservationClient observationClient;

    private final URI observationURI;

    public ServerPoller(final ProxyRegistrationFactory registrationFactory,
                        final ProxyConfigurationChangeHandler configurationHandler,
                        final ObjectCommunicatorImpl.SecurityToken securityToken) throws ProxyRegistrationException {
        this(new PlainThreadFactory(), registrationFactory, null, null, configurationHandler, securityToken);
    }

    /**
     * Instantiates a new <code>ServerPoller</code>.
     * 
     * @param registrationFactory a proxy registration provider
     * @param configurationHandler a rule configuration handler
     * @param securityToken the security token to use in HTTP communication headers; if <code>null</code> no token is added
     * @throws ProxyRegistrationException thrown when the server registration URL is not valid.
     */
    public ServerPoller(final ThreadFactory threadFactory,
                        final ProxyRegistrationFactory registrationFactory,
                        final ProxyConfigurationChangeHandler configurationHandler,
                        final ObjectCommunicatorImpl.SecurityToken securityToken) throws ProxyRegistrationException {
        this(threadFactory, registrationFactory, null, null, configurationHandler, securityToken);
    }

    public ServerPoller(final ProxyRegistrationFactory registrationFactory,
                        final ObjectCommunicator<Proxy.Registration> registrationCommunicator,
                        final ObjectCommunicator<Proxy.Configuration> configurationCommunicator,
                        final ProxyConfigurationChangeHandler configurationHandler,
                        final ObjectCommunicatorImpl.SecurityToken securityToken) throws ProxyRegistrationException {
        this(new PlainThreadFactory(), registrationFactory, registrationCommunicator, configurationCommunicator, configurationHandler, securityToken);
    }

    /**
     * Instantiates a new <code>ServerPoller</code>.
     * 
     * @param registrationFactory a proxy registration provider
     * @param configurationHandler a rule configuration handler
     * @param registrationCommunicator a communicator for registration APIs; if <code>null</code> provides a default
     * @param configurationCommunicator a communicator for configuration APIs; if <code>null</code> provides a default
     * @param securityToken the security token to use in HTTP communication headers; if <code>null</code> no token is added
     * @throws ProxyRegistrationException thrown when the server registration URL is not valid.
     */
    public ServerPoller(final ThreadFactory threadFactory,
    					final ProxyRegistrationFactory registrationFactory,
                        final ObjectCommunicator<Proxy.Registration> registrationCommunicator,
                        final ObjectCommunicator<Proxy.Configuration> configurationCommunicator,
                        final ProxyConfigurationChangeHandler configurationHandler,
                        final ObjectCommunicatorImpl.SecurityToken securityToken) throws ProxyRegistrationException {
    	
    	this.factory = threadFactory;
        this.registrationFactory = registrationFactory;
        this.securityToken = securityToken;

        final URI serverBaseURI = registrationFactory.getServerBaseURI();
        try {
            // Resolving against the base URI means a base without a trailing slash drops its last
            // path segment; a URI that cannot become a URL aborts construction.
            registrationURL = serverBaseURI.resolve(REGISTRATION_PATH).toURL();
        } catch (MalformedURLException e) {
            throw new ProxyRegistrationException("Failed to resolve registration URL", e);
        }
        // Kept as a URI so the proxy id can be resolved onto it once registration returns, giving
        // a per-proxy configuration address.
        configurationURI = serverBaseURI.resolve(CONFIGURATION_PATH);
        // A supplied communicator is used as given, so the security token only reaches the default
        // communicators built here.
        this.registrationCommunicator = registrationCommunicator != null ? registrationCommunicator : new ObjectCommunicatorImpl<>(new ProxySerializationHelpers.RegistrationSerializer(), securityToken);
        this.configurationCommunicator = configurationCommunicator != null ? configurationCommunicator : new ObjectCommunicatorImpl<>(new ProxySerializationHelpers.ConfigurationSerializer(), securityToken);
        this.configurationChangeHandler = configurationHandler;

        this.observationClient = new ObservationClient(threadFactory, 
        											   securityToken, 
        											   registrationFactory.getInitialObservationLevel(),
        											   registrationFactory.getExcludedObservationResourcePatterns());
        this.observationURI = serverBaseURI.resolve(OBSERVATION_PATH);
    	
        this.serverLogger = registrationFactory.getServerLogger();
        // Callbacks are read and changed only under this object's lock, so a plain list is enough.
        idCallbacks = new ArrayList<>();
    }

    /**
     * Adds a registration callback that provides server proxy registration information.
     * 
     * @param callback the callback
     * @return true if the callback was added, and false if the callback was <code>null</code>
     */
    public synchronized boolean addRegistrationCallback(final ServerRegistrationCallback callback) {
        if (callback != null) {
            return idCallbacks.add(callback);
        }
        return false;
    }

    /**
     * Adds metered rule count to the internal configuration that will be sent to the server when the next poll request occurs.</br>
     * Use {@link #clearMetrics()} to clear data.
     * 
     * @param activityId the id of the activity that was invoked
     * @param activityCount the number of additional times the activity was invoked since that last value was added
     */
    public synchronized void addMetrics(final String activityId, final int activityCount) {
        // The builder accumulates counts across calls until clearMetrics discards it; each call
        // rebuilds the whole message.
        if (configurationBuilder == null) {
            configurationBuilder = Proxy.Configuration.newBuilder();
        }
        final List<Proxy.Metrics.Builder> metricsList = configurationBuilder.getMetricsBuilderList();
        Proxy.Metrics.Builder metricsBuilder = null;
        // No break, so if several entries share the id the last one wins; in practice addMetrics
        // never creates duplicates.
        for (final Proxy.Metrics.Builder candidate : metricsList) {
            if (activityId.equals(candidate.getActivityId())) {
                metricsBuilder = candidate;
            }
        }
        if (metricsBuilder == null) {
            metricsBuilder = configurationBuilder.addMetricsBuilder();
            metricsBuilder.setActivityId(activityId);
        }
        // Counts add up, e.g. calls with 3 then 2 for one activity post an invocation count of 5.
        metricsBuilder.setInvocationCount(metricsBuilder.getInvocationCount() + activityCount);
        // configurationPoller is only assigned after registration succeeds, so calling this before
        // then throws a NullPointerException.
        configurationPoller.setPostMessage(configurationBuilder.build());
    }

    /**
     * Clears the metric count for all activities.
     */
    public void clearMetrics() {
        // Clearing the builder and the posted message under one lock keeps addMetrics from
        // re-posting counts that were just discarded.
        synchronized (this) {
            configurationBuilder = null;
            configurationPoller.setPostMessage(null);
        }
    }

    /**
     * Notifies all registration callbacks that registration has been completed and the server-identified has been set.
     */
    private synchronized void notifyRegistrationCallbacks() {
        // Runs under the lock so callbacks cannot be added or removed while being notified;
        // callbacks must not block.
        final URI serverBaseURI = registrationFactory.getServerBaseURI();
        final RegistrationDetails details = new RegistrationDetails(id, serverBaseURI.toString());
        for (final ServerRegistrationCallback next : idCallbacks) {
            next.registered(details);
        }
    }

    /**
     * Removes a registration callback that provides server proxy registration information.
     * 
     * @param callback the callback
     * @return true if the callback was removed, and false if it was not present; or if the callback was <code>null</code>
     */
    public synchronized boolean removeRegistrationCallback(final ServerRegistrationCallback callback) {
        if (callback != null) {
            return idCallbacks.remove(callback);
        }
        return false;
    }

    /**
     * With no latch the handler is returned unwrapped; otherwise the first configuration change
     * releases a waiting start call, and later count downs do nothing.
     */
    private ProxyConfigurationChangeHandler getLatchedProxyConfigurationChangeHandler(final CountDownLatch latch) {
        if (latch == null) {
            return configurationChangeHandler;
        }
        return new ProxyConfigurationChangeHandler() {

            @Override
            public void changed(final Proxy.Configuration configuration) {
                configurationChangeHandler.changed(configuration);
                latch.countDown();
            }
        };
    }

    /**
     * Starts the server poller.
     */
    public void start() {
    	try {
        // A system property gives the blocking time in milliseconds; without it the default of -1
        // starts asynchronously.
        start(Long.getLong("zaldarex.serverpoller.waitForRules", -1)); // Asynchronous unless the property is set
    	}
    	catch (InterruptedException e){
    		// Restores the interrupt flag because this overload cannot throw InterruptedException.
    		Thread.currentThread().interrupt();
    	}
    }

    /**
     * Starts the server poller. Use this method to force the client to obtain rules prior to completion.
     * 
     * @param msBlockingMax a timeout indicating how we wait for rules 0 forever (until poll completes), -1 for no wait (asynchronous)
     * @throws InterruptedException if interrupted while waiting for rules
     */
    public void start(final long msBlockingMax) throws InterruptedException {
    	// Any non-negative timeout, including 0 for waiting forever, needs a latch; negative
    	// values skip waiting entirely.
    	final CountDownLatch latch = msBlockingMax >= 0 ? new CountDownLatch(1) : null;

        registrationPoller = new ObjectPoller<>(factory, registrationCommunicator, DEFAULT_REGISTRATION_POLL_INTERVAL,
                TimeUnit.SECONDS, new ObjectPoller.Callback<Proxy.Registration>() {

                    @Override
                    public void onReceived(final Proxy.Registration message) {
                        // Echoing the received registration keeps the next registration poll
                        // carrying the server's latest view.
                        registrationPoller.setPostMessage(message); // Post back received registration
                        // Make sure to set log level before potential use (e.g. in Poller and notify)
                        serverLogger.setLevel(message.getLogLevel());
                        // Only the first registration response starts configuration and
                        // observation polling; later responses only refresh the post message and
                        // log level.
                        if (id == null) {
                            id = message.getId();
                            // Callbacks run before any configuration poller exists, matching the
                            // ServerRegistrationCallback contract.
                            notifyRegistrationCallbacks();
                            serverLogger.setSourceId(id);
                            pollServer(DEFAULT_CONFIGURATION_POLL_INTERVAL);
                        }
                    }

                    private void pollServer(final int interval) {
                        try {
                            configurationPoller = new ObjectPoller<>(factory, configurationCommunicator, interval, TimeUnit.SECONDS,
                                    new ProxyConfigurationChangeCallback(getLatchedProxyConfigurationChangeHandler(latch), ServerPoller.this, serverLogger));
                            // The id is resolved relative to the configuration path, e.g. base
                            // plus "rest/proxy/config/" plus id.
                            configurationPoller.setURL(configurationURI.resolve(id).toURL());
                            configurationPoller.start();
                        } catch (MalformedURLException e) {
                            logger.log(Level.ERROR, e, "Failed to resolve configuration URL");
                        }
                        
                        try {
                            // A failure here is logged but does not undo the configuration poller
                            // started above.
                            observationClient.setURL(observationURI.resolve(id).toURL());
                            observationClient.start();
                        } catch (MalformedURLException e) {
                            logger.log(Level.ERROR, e, "Failed to resolve configuration URL");
                        }
                    }
                });
        // The first post carries a fresh registration from the factory; responses replace it
        // afterward.
        registrationPoller.setPostMessage(registrationFactory.createRegistration());
        registrationPoller.setURL(registrationURL);
        registrationPoller.start();
        serverLogger.debug("Started polling Rational Test Control Panel with registration");

        if (latch != null) {
            if (msBlockingMax == 0) {
                // Wait until the latch has completed
                latch.await();
            } else {
                // On timeout start still returns normally and polling continues in the background.
                if (!latch.await(msBlockingMax, TimeUnit.MILLISECONDS)) {
                    serverLogger.debug(MessageFormat.format("Rational Test Control Panel did not return rules within {0}ms",
                            Long.valueOf(msBlockingMax)));
                }
            }
        }
    }

    /**
     * Each poller is checked for null because stop may run before start or before registration
     * completed.
     */
    public void stop() {
        if (registrationPoller != null) {
            registrationPoller.stop();
            serverLogger.debug("Stopped polling Rational Test Control Panel with registration");
        }
        if (configurationPoller != null) {
            configurationPoller.stop();
            serverLogger.debug("Stopped polling Rational Test Control Panel for configuration");
        }
        observationClient.stop();
        serverLogger.debug("Stopped observation handling");
        // This check comes after serverLogger was already used above, so a null logger fails
        // earlier.
        if (serverLogger != null) {
            serverLogger.stop();
        }
    }

    public boolean suspendRule(final String ruleId) {
        try {
            RuleBaseCommunicatorImpl ruleBaseCommunicator = new RuleBaseCommunicatorImpl(registrationFactory.getServerBaseURI().toString(), securityToken);
            return ruleBaseCommunicator.removeRule(ruleId);
        } catch (MalformedURLException e) {
            // A malformed server base URL is treated as impossible here and becomes an unchecked
            // error.
            throw new AssertionError(e);
        }
    }

    public boolean suspendRule(final String ruleId, final URL url, final String reason) {
        if (serverLogger != null) {
            serverLogger.info(MessageFormat.format("Suspending rule due to {0} connecting to {1}", reason, url), Collections.singletonMap("Activity Id", ruleId));
        }
        return suspendRule(ruleId);
    }

    public boolean suspendRule(final String ruleId, final URL url, final Throwable cause) {
        // A null cause gives a null reason, which the log message formats as "null".
        return suspendRule(ruleId, url, (cause == null) ? null : cause.toString());
    }
    
    public ObservationRecorder getObservationRecorder() {
    	return this.observationClient;
    }
    
    /**
     * Package-private so that only code in this package can change the observation level at
     * runtime.
     */
    void setObservationLevel(final int observationLevel) {
    	observationClient.setObservationLevel(observationLevel);
    }
}
