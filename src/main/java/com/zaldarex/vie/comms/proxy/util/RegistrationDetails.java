/*
 * Immutable holder for a registration's UUID and URL whose getters turn a null field into an empty
 * string, so callers never receive null.
 */
package com.zaldarex.vie.comms.proxy.util;

/**
 *
 * A class to represent RTCP specific details from a Registration
 *
 */
public class RegistrationDetails {

    private final String uuid;
    private final String rtcpUrl;

    /**
     * Package-private, so only code in this package can create instances.
     */
    RegistrationDetails(String uuid, String url) {
        this.uuid = uuid;
        this.rtcpUrl = url;
    }

    public String getUUID() {
        if (uuid == null) {
            return "";
        }

        return uuid;
    }

    public String getRTCPUrl() {
        if (rtcpUrl == null) {
            return "";
        }

        return rtcpUrl;
    }
}
