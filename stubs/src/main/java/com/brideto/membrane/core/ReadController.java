// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core;

/**
 * Watches the reading of one chunked message body; the router calls initialize() before the first
 * chunk and canContinueReading after each chunk, and ends the read when it returns false.
 */
public interface ReadController {
    void initialize();

    boolean canContinueReading(int latestAmountRead);

    boolean wasReadTerminated();

    String getErrorMessage(boolean isRequest);
}
