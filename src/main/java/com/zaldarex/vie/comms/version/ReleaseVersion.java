/*
 * Maps version strings to enum constants and back, marking one constant as the current version.
 */
package com.zaldarex.vie.comms.version;

/**
 * <p>
 * CLIENT_VERSION class to help with versioning between clients and server
 * </p>
 */

public enum ReleaseVersion {

    VERSION_5_4_0("5.4.0"),
    VERSION_5_4_0_1("5.4.0.1"),
    VERSION_5_5_0("5.5.0"),
    VERSION_8_0_0("8.0.0"),
    VERSION_8_0_0_0("8.0.00"),
    VERSION_8_0_0_1("8.0.0.1");

    private final String releaseVersionString;

    public static final ReleaseVersion CURRENT_VERSION = VERSION_8_0_0_1;

    public static final String CLIENT_VERSION_HEADER_NAME = "X-ClientVersion";
    ReleaseVersion(final String releaseVersionString) {
        this.releaseVersionString = releaseVersionString;
    }

    @Override
    public String toString() {
        // fromString matches against this raw text, so changing it changes which strings resolve.
        return releaseVersionString;
    }

    /**
     * Uses exact string equality, so "8.0.0" and "8.0.00" resolve to different constants; unknown
     * text or null returns null rather than throwing.
     */
    public static ReleaseVersion fromString(String version) {
        for (ReleaseVersion releaseVersion : ReleaseVersion.values()) {
            if (releaseVersion.toString().equals(version)) {
                return releaseVersion;
            }
        }
        return null;
    }
}
