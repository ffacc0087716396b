package com.zaldarex.vie.comms.util;

import com.ibm.zaldarex.logging.Level;

/**
 * Only logs the failure. Nothing restarts the thread or the schedule.
 */
class PollerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	final ObjectPoller.PollerThreadFactory threadFactory;
	PollerUncaughtExceptionHandler(final ObjectPoller.PollerThreadFactory threadFactory) {
		this.threadFactory = threadFactory; 
	}
	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
	  ObjectPoller.logger.log(Level.ERROR, e, "Un-caught exception from scheduled task thread: " + t.getName());
		// Thread is dead at this point. Should we try to create a new one?
		// and ensure the scheduledExecutorService thread is restarted by this
		// handler otherwise
	}
}
