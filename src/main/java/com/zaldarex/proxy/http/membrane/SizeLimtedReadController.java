/*
 * Adds up the byte counts reported after each read and stops reading once the running total passes
 * a fixed byte limit, remembering that it stopped so the caller can report the matching error
 * message.
 */
package com.zaldarex.proxy.http.membrane;

import com.brideto.membrane.core.ReadController;

/**
 * Simple read controller implementation that's responsible for ensuring that messages do not exceed
 * a maximum number of bytes read.
 *
 */
public class SizeLimtedReadController implements ReadController {
    private int maxAllowed = 0;
    private int bytesRead = 0;
    private boolean terminated = false;

    public SizeLimtedReadController(int maxAllowedBytes) {
        this.maxAllowed = maxAllowedBytes;
    }

    @Override
    public void initialize() {

    }

    @Override
    public boolean canContinueReading(int latestAmountRead) {
        bytesRead += latestAmountRead;

        // Strictly greater: with maxAllowed 100, reads of 60 then 40 total 100 and continue, while
        // one more byte stops reading.
        if (bytesRead > maxAllowed) {
            // Never cleared, so wasReadTerminated reports true from here on.
            terminated = true;
            return false;
        }

        return true;
    }

    @Override
    public boolean wasReadTerminated() {
        return terminated;
    }

    @Override
    public String getErrorMessage(boolean isRequest) {
        long maxBytes = maxAllowed;
        if (isRequest) {
            return "Maximum allowed read size of " + maxBytes + " bytes was reached reading request from client";
        } else {
            return "Maximum allowed read size of " + maxBytes + " bytes was reached reading response from server";
        }
    }
}
