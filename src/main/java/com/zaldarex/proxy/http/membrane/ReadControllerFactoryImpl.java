/*
 * Hands Membrane a new read controller per read, configured with the maximum chunked read time
 * taken once from the registration factory when this factory is built.
 */
package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.http.registration.HTTPProxyRegistrationFactory;
import com.brideto.membrane.core.ReadController;
import com.brideto.membrane.core.ReadControllerFactory;

/**
 * Factory for use in Membrane for construction of read controllers.
 *
 */
public class ReadControllerFactoryImpl implements ReadControllerFactory {
    private int maxReadTime = -1;

    public ReadControllerFactoryImpl(HTTPProxyRegistrationFactory registrationFactory) {
        this.maxReadTime = registrationFactory.getMaxChunkedReadTime();
    }

    @Override
    public ReadController newController() {
        // A zero or negative limit, such as -1, yields null instead of a controller.
        if (this.maxReadTime > 0) {
            return new TimeLimtedReadController(this.maxReadTime);
        } else {
            return null;
        }
    }
}
