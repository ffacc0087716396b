package com.zaldarex.vie.comms.logger.util;

/**
 * The activity id of the work the current thread is doing, added to the server log events it logs.
 * Nothing in this program sets one, so events carry no Activity Id unless the caller gives it.
 */
public final class ActivityContext {

	/**
	 * Each thread reads its own value; get returns null when none was set.
	 */
	private static final ThreadLocal<String> CURRENT = new ThreadLocal<String>();

	private ActivityContext() {
	}

	public static String get() {
		return CURRENT.get();
	}
}
