// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core;

/**
 * Gives a controller for each chunked body the router reads; null means the read is not limited.
 */
public interface ReadControllerFactory {
    ReadController newController();
}
