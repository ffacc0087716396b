package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy.Command;
import com.zaldarex.vie.comms.proxy.Proxy.CommandRequest;
import com.zaldarex.vie.comms.proxy.Proxy.CommandResponse;
import com.zaldarex.vie.comms.util.InvalidObjectException;
import com.zaldarex.vie.comms.util.ObjectCommunicator;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

/**
 * A class that is used by Rational Test Control Panel Server as a client in passing rules
 * back to Rational Test Control Panel
 *
 */
public interface RuleBaseCommunicator {
    /**
     * Interface to represent a callback to be made when rule has been created on
     * the Rational Test Control Panel server
     * 
     * @param <ExceptionType>
     */
    public interface Callback<ExceptionType extends Throwable> {
        /**
         * Success callback
         * 
         * @param response
         *            The response to the command
         */
        void onSuccess(final CommandResponse response) throws ExceptionType;

        /**
         * Failure callback to be used to receive the exception of creation of InvalidObjectException
         * 
         * @param e The exception
         */
        void onFailure(final InvalidObjectException e) throws ExceptionType;
        
        /**
         * Error callback to be used to receive the exception of failure to create a client for the
         * URL.
         * 
         * @param e The exception
         */
        void onFailure(final IOException e) throws ExceptionType;
    }
    
    /**
     * Add the given rule
     * 
     * @param commandRequest Rule to add
     * @param callback The callback
     * @param <ExceptionType> The type of exception that can be thrown
     */
    <ExceptionType extends Throwable>void addRule(final CommandRequest commandRequest, 
                                                  final Callback<ExceptionType> callback)
                                                  throws ExceptionType;

    /**
     * Returns false rather than throwing when the delete fails.
     */
    boolean removeRule(String ruleId);

    /**
     * Polls the given rule until the server no longer has it, then runs the handler.
     *
     * @param ruleId The rule to watch
     * @param handler Run once the rule has been deleted
     * @return The future of the polling
     */
    ScheduledFuture<?> onDelete(String ruleId, Runnable handler);
    
    /**
     * @return The rulebase url in string form
     */
    String getUrl();
    
    /**
     * @return The communicator associated with this RuleBaseCommunicator
     */
    ObjectCommunicator<Command> getObjectCommunicator();
}
