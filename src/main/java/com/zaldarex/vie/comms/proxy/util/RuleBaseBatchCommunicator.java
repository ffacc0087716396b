/*
 * Collects rule command requests into one REQUESTS command per communicator, sends it in a single
 * post, then routes each returned response to the callback registered for its request id. addRule
 * fills the shared builder and the id-to-callback map. addRules wraps that map in a composite
 * callback, stores it in a field, and posts through the inherited post, which calls the overridden
 * callCallbacks. Exceptions thrown by individual callbacks are gathered in a shared list during
 * dispatch and thrown together once the post returns.
 */
package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.Proxy.Command;
import com.zaldarex.vie.comms.proxy.Proxy.Command.Type;
import com.zaldarex.vie.comms.proxy.Proxy.CommandRequest;
import com.zaldarex.vie.comms.proxy.Proxy.CommandResponse;
import com.zaldarex.vie.comms.util.InvalidObjectException;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Batching implementation of rule-base communication
 */
public class RuleBaseBatchCommunicator extends RuleBaseCommunicatorImpl {
	
	/**
	 * Accumulates every request queued by addRule into the single REQUESTS command that addRules
	 * posts.
	 */
	private final Proxy.Command.Builder batchCommandBuilder;
	/**
	 * Maps request id to the caller's callback; a second request with the same id replaces the
	 * earlier callback, while both requests stay in the batch.
	 */
	private final Map<String, RuleBaseCommunicator.Callback<?>> callbacks;
	/**
	 * Filled by callCallbacks while a post is in progress and emptied at the start of each
	 * addRules call.
	 */
	private final List<FlushRuleBaseControllerException> callbackExceptions;
	/**
	 * Set by addRules before posting, because callCallbacks ignores its callback argument and
	 * dispatches through this field instead.
	 */
	private CompositeRuleBaseCommunicatorCallback compositeCallback;
	
	public RuleBaseBatchCommunicator(RuleBaseCommunicator communicator, ObjectCommunicatorImpl.SecurityToken securityToken) {
		super(communicator.getObjectCommunicator(), securityToken);
		this.batchCommandBuilder = Command.newBuilder();
		this.callbackExceptions = new LinkedList<FlushRuleBaseControllerException>();
		this.callbacks = new HashMap<String, RuleBaseCommunicator.Callback<?>>();
		this.batchCommandBuilder.setType(Type.REQUESTS);
	}
	
	/**
	 * Adds rule, which will not be communicated to the agent until {@link #addRules()} is called
	 * 
	 * @param commandRequest
	 * @param callback
	 */
	@Override
	public <ExceptionType extends Throwable> void addRule(CommandRequest commandRequest,
			Callback<ExceptionType> callback) {
		CommandRequest localCommandRequest;
		// A request id is needed to match the response back to its callback, so a missing or empty
		// id is replaced by a random UUID on a copy of the request.
		if (commandRequest.getRequestId() == null || commandRequest.getRequestId().equals("")) {
			localCommandRequest = commandRequest.toBuilder().setRequestId(UUID.randomUUID().toString()).build();
		} else {
			localCommandRequest = commandRequest;
		}
		this.batchCommandBuilder.addRequests(localCommandRequest);
		this.callbacks.put(localCommandRequest.getRequestId(), callback);	
	}
	
	/**
	 * Communicates the queued rules to the server, then runs the callbacks for each rule
	 * @throws FlushRuleBaseControllerException if any callbacks threw exceptions
	 */
	public void addRules() throws FlushRuleBaseControllerException {
		this.compositeCallback = new CompositeRuleBaseCommunicatorCallback(this.callbacks);
		callbackExceptions.clear();
		// If the transport fails, the inherited post calls the composite onFailure, whose
		// exception propagates from here directly rather than through callbackExceptions.
		super.post(batchCommandBuilder.build(), compositeCallback);
		// Errors from success callbacks are merged into one exception only after every response
		// has been dispatched.
		if (callbackExceptions.size() > 0) {
			throw FlushRuleBaseControllerException.fromFlushRuleBaseControllerExceptions(callbackExceptions);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected <ExceptionType extends Throwable> void callCallbacks(Command responseCommand, 
			Callback<ExceptionType> callback) throws ExceptionType {
		// Unlike the base class, a missing response command runs no callback at all.
		if (responseCommand == null) {
			return;
		}
		Type commandType = responseCommand.getType();
		if (Type.RESPONSE.equals(commandType)) {
			try {
				compositeCallback.onSuccess(responseCommand.getResponse());
			} catch (FlushRuleBaseControllerException e) {
				callbackExceptions.add(e);
			}
		} else if (Type.RESPONSES.equals(commandType)) {
			// Each response is dispatched separately and its exception recorded, so one failing
			// callback does not stop the remaining responses from being delivered.
			for (CommandResponse response : responseCommand.getResponsesList()) {
				try {
					compositeCallback.onSuccess(response);
				} catch (FlushRuleBaseControllerException e) {
					callbackExceptions.add(e);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private class CompositeRuleBaseCommunicatorCallback implements
			Callback<FlushRuleBaseControllerException> {
		
		private final Map<String, RuleBaseCommunicator.Callback<?>> callbacks;

		public CompositeRuleBaseCommunicatorCallback(
				Map<String, RuleBaseCommunicator.Callback<?>> callbacks) {
			if (callbacks == null) {
				this.callbacks = Collections.emptyMap();
			} else {
				this.callbacks = callbacks;
			}
		}

		@Override
		public void onSuccess(CommandResponse response)
				throws FlushRuleBaseControllerException {
			// Responses whose id matches no queued request are ignored.
			if (response.getRequestId() != null) {
				RuleBaseCommunicator.Callback<?> callback = this.callbacks
						.get(response.getRequestId());
				if (callback != null) {
					try {
						callback.onSuccess(response);
					} catch (Throwable e) {
						// Any throwable from a caller's callback, checked or not, is wrapped so
						// the composite can declare a single exception type.
						throw FlushRuleBaseControllerException.fromThrowables(Collections.singletonList(e));
					}
				}
			}
		}

		@Override
		public void onFailure(InvalidObjectException e)
				throws FlushRuleBaseControllerException {
			// A transport failure affects the whole batch, so every queued callback is told; their
			// exceptions are collected so each callback still runs, then thrown together.
			List<Throwable> exceptions = new LinkedList<Throwable>();
			for (RuleBaseCommunicator.Callback<?> callback : this.callbacks
					.values()) {
				try {
					callback.onFailure(e);
				} catch (Throwable e2) {
					exceptions.add(e2);
				}
			}
			if (exceptions.size() > 0) {
				throw FlushRuleBaseControllerException
						.fromThrowables(exceptions);
			}
		}

		@Override
		public void onFailure(IOException e)
				throws FlushRuleBaseControllerException {
			// Same handling as the InvalidObjectException case, for I/O failures of the batch
			// post.
			List<Throwable> exceptions = new LinkedList<Throwable>();
			for (RuleBaseCommunicator.Callback<?> callback : this.callbacks
					.values()) {
				try {
					callback.onFailure(e);
				} catch (Throwable e2) {
					exceptions.add(e2);
				}
			}
			if (exceptions.size() > 0) {
				throw FlushRuleBaseControllerException
						.fromThrowables(exceptions);
			}
		}
	}
}
