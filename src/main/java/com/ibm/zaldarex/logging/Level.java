/*
 * Declaration order ranks the levels: above() is true only for a level declared after the other,
 * so TRACE is above DEBUG but not above itself.
 */
package com.ibm.zaldarex.logging;

import com.ibm.zaldarex.logging.util.LoggingUtil;

public enum Level {
	ACTIVITY, 
	ERROR, 
	WARNING, 
	INFO, 
	DEBUG, 
	TRACE;
	
	public String paddedName() {
		return LoggingUtil.padRight(name(), "       ");
	}
	
	public boolean above(Level other) {
		if (compareTo(other) > 0) {
			return true;
		}
		return false;
	}
}
