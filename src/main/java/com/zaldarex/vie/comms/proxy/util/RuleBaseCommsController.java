package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Controller of rulebase communication
 *
 */
public class RuleBaseCommsController {
	
	/**
	 * Single process-wide controller; RuleBaseCommunicatorImpl synchronizes on it to check the
	 * mode and queue atomically.
	 */
	private static final RuleBaseCommsController instance = new RuleBaseCommsController();
	/**
	 * One batch communicator per rule-base URL, so each flush sends one request command per
	 * server.
	 */
	private final Map<String /* url */, RuleBaseBatchCommunicator> communicators; 
	private boolean batchMode;
	
	RuleBaseCommsController() {
		this.communicators = new HashMap<String, RuleBaseBatchCommunicator>();
	}
	
	public static RuleBaseCommsController getInstance() {
		return instance;
	}
	
	public synchronized boolean isBatchMode() {
		return this.batchMode;
	}
	
	/**
	 * Starts batch mode. All commands queued after this call will be batched and written to 
	 * the agent when {@link #flushAndStopBatchMode()} is called.
	 */
	public synchronized void startBatchMode() {
		this.batchMode = true;
	}
	
	/**
	 * Queues the command on the batch communicator for the communicator's URL.
	 * 
	 * @throws IllegalStateException if called when not in batch mode
	 */
	public synchronized void queueCommand(RuleBaseCommunicator communicator, 
				Proxy.CommandRequest commandRequest, RuleBaseCommunicator.Callback<?> callback, ObjectCommunicatorImpl.SecurityToken securityToken) {
		// Queueing outside batch mode would leave commands that no flush ever sends.
		if (!isBatchMode()) {
			throw new IllegalStateException("Cannot queue commands unless in batch mode");
		}
		String url = communicator.getUrl();
		RuleBaseBatchCommunicator batchCommunicator;
		if (this.communicators.containsKey(url)) {
			batchCommunicator = this.communicators.get(url);
		} else {
			// The first communicator seen for a URL supplies the object communicator and token for
			// the whole batch at that URL.
			batchCommunicator = new RuleBaseBatchCommunicator(communicator, securityToken);
			this.communicators.put(url, batchCommunicator);
		}
		batchCommunicator.addRule(commandRequest, callback);		
	}
	
	/**
	 * Attempts to communicate all queued commands to the agent. 
	 * 
	 * If not in batchMode, this is a no-op.
	 *  
	 * @throws FlushRuleBaseControllerException if unable to write commands to the agent
	 */
	public synchronized void flushAndStopBatchMode()
			throws FlushRuleBaseControllerException {
		if (!isBatchMode()) {
			return;
		}
		// Cleared before sending, so commands added after this point go out directly rather than
		// joining this batch.
		this.batchMode = false;
		List<FlushRuleBaseControllerException> exceptions = new LinkedList<FlushRuleBaseControllerException>();
		for (RuleBaseBatchCommunicator batchCommunicator : communicators
				.values()) {
			try {
				// A failure on one URL does not stop the others from being flushed.
				batchCommunicator.addRules();
			} catch (FlushRuleBaseControllerException e) {
				exceptions.add(e);
			}
		}
		// clear commands queue
		this.communicators.clear();
		if (exceptions.size() > 0) {
			throw FlushRuleBaseControllerException
					.fromFlushRuleBaseControllerExceptions(exceptions);
		}
	}
}
