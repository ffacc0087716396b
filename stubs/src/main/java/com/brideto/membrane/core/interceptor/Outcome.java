// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.interceptor;

/**
 * What an interceptor lets happen next: CONTINUE with the exchange, or ABORT it and answer with
 * the exchange's response.
 */
public enum Outcome {
    CONTINUE, ABORT
}
