/*
 * Sends rule commands to the rule-base REST endpoint built from a server base URL, and reports
 * results through caller callbacks. addRule either hands the request to the shared
 * RuleBaseCommsController when batch mode is on, or wraps it in a single REQUEST command and posts
 * it at once. post sends the command, passes each response to the callback's onSuccess, and routes
 * transport errors to onFailure. removeRule deletes a rule at the base URL plus its id, and
 * onDelete polls that same URL on a background thread until the rule is gone. A static helper
 * turns a configuration response into a localized status message.
 */
package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.Proxy.Command;
import com.zaldarex.vie.comms.proxy.Proxy.Command.Type;
import com.zaldarex.vie.comms.proxy.Proxy.CommandRequest;
import com.zaldarex.vie.comms.proxy.Proxy.CommandResponse;
import com.zaldarex.vie.comms.proxy.Proxy.ProxyType;
import com.zaldarex.vie.comms.proxy.util.ProxySerializationHelpers.CommandResponseSerializer;
import com.zaldarex.vie.comms.proxy.util.ProxySerializationHelpers.CommandSerializer;
import com.zaldarex.vie.comms.proxy.util.nls.GHMessages;
import com.zaldarex.vie.comms.util.InvalidObjectException;
import com.zaldarex.vie.comms.util.ObjectCommunicator;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl.SecurityToken;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of {@link RuleBaseCommunicator}
 *
 */
public class RuleBaseCommunicatorImpl implements RuleBaseCommunicator {
	private static final Logger logger = LoggerFactory.getLogger(RuleBaseCommunicator.class);
	private static final String RULEBASE_REST_PART = "rest/proxy/rulebase";
	/**
	 * Seconds between deletion checks in onDelete; also the initial delay before the first check.
	 */
	private static final long DELETE_CHECK_POLL_INTERVAL = 5; // S
	
	private final String ruleBaseUrl;
	private final ObjectCommunicator<Proxy.Command> rulebaseRootCommunicator;
	private final RuleBaseCommsController ruleBaseCommsController;
	private final SecurityToken securityToken;
	
	/**
	 * @param ghServerBase - the base ZaldaRex URL. Note that if the last character is not a '/'
	 * then one will be added
	 * @param securityToken - the security token
	 * @throws MalformedURLException - for invalid rule-base url created from the ghServerBase
	 */
    public RuleBaseCommunicatorImpl(String ghServerBase, SecurityToken securityToken) throws MalformedURLException {
    	// The ObjectCommunicator posts to the resolved rule-base URL and serializes commands with
    	// CommandSerializer.
    	this(new ObjectCommunicatorImpl<Command>(resolveRuleBaseUrl(ghServerBase), new CommandSerializer(), securityToken), securityToken);
    }
    
	/**
	 * @param objectCommunicator - the object communicator
	 * @param securityToken - the security token
	 */
	RuleBaseCommunicatorImpl(ObjectCommunicator<Proxy.Command> objectCommunicator, SecurityToken securityToken) {
		// Uses the process-wide controller, so every communicator built this way shares one
		// batch-mode flag and queue.
		this(objectCommunicator, RuleBaseCommsController.getInstance(), securityToken);
    }
	
	/**
	 * @param objectCommunicator - the object communicator
	 * @param ruleBaseCommsController - the controller to delegate the addition of rules to
	 * @param securityToken - the security token
	 */
	RuleBaseCommunicatorImpl(ObjectCommunicator<Proxy.Command> objectCommunicator, 
			RuleBaseCommsController ruleBaseCommsController, SecurityToken securityToken) {
		this.rulebaseRootCommunicator = objectCommunicator;
		this.ruleBaseUrl = objectCommunicator.getUrl();
		this.ruleBaseCommsController = ruleBaseCommsController;
		this.securityToken = securityToken;
	}
    
    private static String resolveRuleBaseUrl(String ghServerBase) {
		StringBuilder ghServerBaseBuilder = new StringBuilder();
		ghServerBaseBuilder.append(ghServerBase);
		if (ghServerBaseBuilder.charAt(ghServerBaseBuilder.length() - 1) != '/') {
			ghServerBaseBuilder.append('/');
		}
		ghServerBaseBuilder.append(RULEBASE_REST_PART);
		return ghServerBaseBuilder.toString();
    }
    
	@Override
	@SuppressWarnings("unchecked")
	public <ExceptionType extends Throwable> void addRule(CommandRequest commandRequest,
			Callback<ExceptionType> callback) throws ExceptionType {
		boolean commandConsumed = false;
		// Locks the controller so the batch-mode check and the queueing happen together;
		// flushAndStopBatchMode is synchronized on the same instance, so a request cannot be
		// queued after the flush has started.
		synchronized(ruleBaseCommsController) {
			if (ruleBaseCommsController.isBatchMode()) {
				// In batch mode the callback runs later, at flush time, and its exceptions surface
				// from flushAndStopBatchMode rather than from this call.
				ruleBaseCommsController.queueCommand(this, commandRequest, callback, securityToken);
				commandConsumed = true;
			}
		}
		// The immediate post runs outside the lock, so network I/O does not block other threads
		// using the controller.
		if (!commandConsumed) {
			Command.Builder builder = Command.newBuilder();
			builder.setType(Type.REQUEST);	
			builder.setRequest(commandRequest);
			post(builder.build(), callback);
		}
	}
	
	/**
	 * Posts command, parsing the response and running any callbacks.
	 * @param command - command to send
	 * @param callback - callback to run once response received
	 * @throws ExceptionType - any exception thrown from a callback
	 */
	protected <ExceptionType extends Throwable> void post(Command command, Callback<ExceptionType> callback) throws ExceptionType {
		try {
			Command responseCommand = this.rulebaseRootCommunicator.post(command);
			// Dispatch goes through the overridable callCallbacks, which RuleBaseBatchCommunicator
			// replaces to route responses by request id.
			this.callCallbacks(responseCommand, callback);
		} catch (InvalidObjectException e) {
			callback.onFailure(e);
		} catch (IOException e) {
			callback.onFailure(e);
		}
	}
	
	/**
	 * Runs the callback for each response in the response command; protected for overriding in subclasses
	 * @throws ExceptionType - any exception thrown from the callback
	 */
	@SuppressWarnings("unchecked")
	protected <ExceptionType extends Throwable> void callCallbacks(Command responseCommand, Callback<ExceptionType> callback) throws ExceptionType {
		if (responseCommand == null) {
			// A missing response command still counts as success and is reported to the callback
			// as null.
			callback.onSuccess(null);
		} else {
			Type commandType = responseCommand.getType();
			if (Type.RESPONSE.equals(commandType)) {
				callback.onSuccess(responseCommand.getResponse());
			} else if (Type.RESPONSES.equals(commandType)) {
				// A multi-response command invokes the same callback once per response, in list
				// order; other command types run no callback.
				for (CommandResponse response : responseCommand.getResponsesList()) {
					callback.onSuccess(response);
				}
			}
		}
	}
	
	@Override
	public boolean removeRule(String ruleId) {
		HttpURLConnection connection = null;
		try {
			// The delete is sent to the rule's own URL, the rule-base URL followed by a slash and
			// the rule id.
			ObjectCommunicatorImpl<Proxy.Command> ruleCommunicator = new ObjectCommunicatorImpl<Command>(ruleBaseUrl + "/" + ruleId, new CommandSerializer(), securityToken);
			ruleCommunicator.delete();
		} catch (Exception e) {
			// Any failure, including a malformed URL, is logged and reported as false; true means
			// the delete call returned without throwing.
			logger.log(Level.WARNING, e, "Error trying to remove rule: " + e.getMessage());
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return true;
	}
	
	@Override
	public String getUrl() {
		return ruleBaseUrl;
	}
	
	@Override
	public ObjectCommunicator<Proxy.Command> getObjectCommunicator() {
		return rulebaseRootCommunicator;
	}
	
	public static String createProxyConfigurationResponseMessage(CommandResponse response, ProxyType proxyTypeEnum, 
			String domain, String env) {
		String proxyType = proxyTypeEnum.toString();
		// Two types get display names here; every other type uses its enum name.
		if (proxyTypeEnum == ProxyType.CTG) {
			proxyType = "CICS";
		} else if (proxyTypeEnum == ProxyType.HTTP) {
			proxyType = "HTTP(S)";
		}
		// Zero available agents is checked first, so a response with 0 polled and 0 available gets
		// the no-agents message rather than the none-configured one.
		if (response.getProxiesAvailable() == 0) {
			switch (proxyTypeEnum) {
			case JDBC:
				return MessageFormat.format(GHMessages.getInstance().getValue("RuleBaseCommunicatorImpl_noConnectedAgentsRegistered1"),proxyType, domain, env);
			default:
				return MessageFormat.format(GHMessages.getInstance().getValue("RuleBaseCommunicatorImpl_noConnectedAgentsRegistered2"),proxyType, domain, env);
			}

		} else if (response.getProxiesPolled() == response.getProxiesAvailable()) {
			// For example, 3 polled of 3 available gives the all-configured message with 3, 0 of 3
			// the none-configured message, and 1 of 3 the partial message with 1 and 3.
			return MessageFormat.format(GHMessages.getInstance().getValue("RuleBaseCommunicatorImpl_allAvailAgentsSuccessfulConfig"),response.getProxiesAvailable());
		} else if (response.getProxiesPolled() == 0) {
			return MessageFormat.format(GHMessages.getInstance().getValue("RuleBaseCommunicatorImpl_noneAvailAgentsSuccessfulConfig"),response.getProxiesAvailable());
		} else {
			return MessageFormat.format(GHMessages.getInstance().getValue("RuleBaseCommunicatorImpl_oneAvailAgentsSuccessfulConfig"),response.getProxiesPolled(), response.getProxiesAvailable());
		}
	}
	
	@Override
	public ScheduledFuture<?> onDelete(String ruleId, final Runnable handler) {
		try {
			// Each call creates its own single-thread executor, which is shut down once polling
			// ends.
			final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
			// The keep-alive of 6 seconds is longer than the 5-second poll gap, so the core thread
			// can time out only after polling has stopped.
			executor.setKeepAliveTime(DELETE_CHECK_POLL_INTERVAL + 1, TimeUnit.SECONDS);
			try {
				// allowCoreThreadTimeOut is invoked by reflection, and any failure is ignored; the
				// thread then simply stays alive until shutdown.
				Method m = executor.getClass().getMethod("allowCoreThreadTimeOut", boolean.class);
				m.invoke(executor, true);
			} catch (Exception e) { } // we don't worry if this fails
			String statusUrl = getUrl() + '/' + ruleId;
			final ObjectCommunicator<Proxy.CommandResponse> deletionPoller = new ObjectCommunicatorImpl<Proxy.CommandResponse>(statusUrl, 
				new CommandResponseSerializer(), securityToken);
			// Runs every 5 seconds, measured from the end of the previous check; the caller can
			// cancel the returned future to stop early.
			return executor.scheduleWithFixedDelay(new Runnable() {

				@Override
				public void run() {
					try {
						// The response body is discarded; only whether the GET throws matters.
						deletionPoller.get();
					}
					catch(InvalidObjectException e1){
							// An InvalidObjectException from the status URL is taken to mean the
							// rule is gone, so the handler runs once and polling ends.
							handler.run();
							executor.shutdown();
							// Throwing from a fixed-delay task suppresses all later executions,
							// which stops the schedule.
							throw new RuntimeException("stop polling");
					}
					catch (InterruptedIOException e1) {
						// An interrupted read ends polling without running the handler.
						executor.shutdown();
						throw new RuntimeException("stop polling");
					}
					catch (Throwable t) {
						// Other failures are only logged, and the next check still runs after the
						// delay.
						LoggerFactory.getLogger(RuleBaseCommunicatorImpl.class).log(Level.WARNING,
								t, "Failure whilst waiting for rule deletion result");
					} 
				}
				
				
		}, DELETE_CHECK_POLL_INTERVAL, DELETE_CHECK_POLL_INTERVAL,TimeUnit.SECONDS);
		} catch (MalformedURLException e) {
			// A bad status URL is turned into an unchecked error, so onDelete declares no checked
			// exception.
			throw new AssertionError(e);
		}
	}
}
