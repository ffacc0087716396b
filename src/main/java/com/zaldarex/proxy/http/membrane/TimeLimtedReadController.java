/*
 * Limits a read by wall-clock time: initialize stamps the start, and canContinueReading compares
 * elapsed milliseconds with the limit and latches terminated once it is exceeded.
 */
package com.zaldarex.proxy.http.membrane;

import com.brideto.membrane.core.ReadController;

import java.util.concurrent.TimeUnit;

public class TimeLimtedReadController implements ReadController {

	private long maxAllowed = 0;
	private long startTime = 0;
	private boolean terminated = false;
	
	public TimeLimtedReadController(int maxAllowedSeconds) {
		// Kept in milliseconds to match currentTimeMillis, so 30 becomes 30000.
		this.maxAllowed = TimeUnit.SECONDS.toMillis(maxAllowedSeconds);
	}
	
	@Override
	public void initialize() {
		this.startTime = System.currentTimeMillis();		
	}

	@Override
	public boolean canContinueReading(int latestAmountRead) {
		// Strictly greater, so exactly reaching the limit still continues. initialize must run
		// first, or elapsed time counts from the epoch.
		if (System.currentTimeMillis() - this.startTime > maxAllowed) {
			this.terminated = true;
			return false;
		}
		return true;
	}

	@Override
	public boolean wasReadTerminated() {
		return this.terminated;
	}

	@Override
	public String getErrorMessage(boolean isRequest) {
		long maxSecs = TimeUnit.MILLISECONDS.toSeconds(this.maxAllowed);
		if (isRequest) {
			return"Maximum allowed read time of " + maxSecs + " seconds was reached reading request from client";
		}
		else {
			return "Maximum allowed read time of " + maxSecs + " seconds was reached reading response from server";
		}
	}

}
