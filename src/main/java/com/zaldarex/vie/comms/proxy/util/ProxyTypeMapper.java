package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy;

/**
 * Helper class for mapping between {@link Proxy.ProxyType} and intercept type. A mapping of one-to-one
 * is assumed when converting from {@link Proxy.ProxyType} to intercept types but this is not assumed
 * when converting in the other direction.
 */
public class ProxyTypeMapper {

    /**
     * Returns the intercept type for the proxy registration supplied. This is a one to one mapping
     *
     * @param proxyRegistration
     *            {@link Proxy.Registration} that needs mapping to the intercept
     *            type
     * @return the intercept type or {@code null} if no mapping exists
     */
    public static String getInterceptTypeForProxy(Proxy.Registration proxyRegistration) {
        // Throws NullPointerException for a null registration; unlisted types return null.
        switch (proxyRegistration.getType()) {
        case HTTP:
            return "HTTP";
        case JDBC:
            return "JDBC";
        case TCP:
            return "TCP";
        case CTG: {
            // Each optional field is checked with has* first, so a missing CTG part or CICS type
            // falls through to "CICS TG".
            if (proxyRegistration.hasCtgRegistration() && proxyRegistration.getCtgRegistration().hasCicsType() &&
                proxyRegistration.getCtgRegistration().getCicsType() == Proxy.CTGRegistration.CICSRegType.TS) {
                // TS registrations are reported as CICS DPL
                return "CICS DPL";
            }
            return "CICS TG";
        }
        case JAVA_AGENT:
            return "JAVA";
        case SIB:
            return "SIB";
        case SAP_RFC:
            return "SAP RFC";
        default:
            return null;
        }
    }

    /**
     * Returns the {@link Proxy.ProxyType} represented by the intercept type string
     *
     * @param interceptType
     *            the intercept type
     * @return the {@link Proxy.ProxyType} represented by the intercept type
     */
    public static Proxy.ProxyType getProxyTypeFromInterceptType(String interceptType) {
        // Both CICS strings map back to CTG, so the TS distinction is lost in this direction.
        if ("CICS TG".equals(interceptType) || "CICS DPL".equals(interceptType)) {
            // This maps to CTG
            return Proxy.ProxyType.CTG;
        } else if ("JAVA".equals(interceptType)) {
            return Proxy.ProxyType.JAVA_AGENT;
        } else if ("SAP RFC".equals(interceptType)) {
            return Proxy.ProxyType.SAP_RFC;
        } else {
            // Other names must exactly match a ProxyType constant; any unknown name throws
            // IllegalArgumentException, and null throws NullPointerException.
            return Proxy.ProxyType.valueOf(interceptType);
        }
    }
}
