package com.zaldarex.proxy.http.util;

import java.net.URI;
import java.net.URISyntaxException;

public class HTTPHost {
    private String name;
    /**
     * The port stays -1 only until parse sets it; every instance is built through parse.
     */
    private int port = -1;

    private HTTPHost() {
    }

    @Override
    public String toString() {
        // The output has the form "name:port", e.g. "web.example:80", and makeAbsolute uses it
        // directly as the URI authority.
        return name + ":" + port;
    }

    /**
     * Parses a host name string in the format <code>&lt;host&gt;&lt;:port&gt;</code>
     *
     * @param hostString
     * @param defaultPort
     * @return HTTPHost
     */
    public static HTTPHost parse(final String hostString, final int defaultPort) {
        // Only the first colon is used, so an IPv6 literal such as "::1" is rejected and "a:b:c"
        // gets the default port.
        final int separatorIndex = hostString.indexOf(':');
        if (separatorIndex == 0) {
            throw new IllegalArgumentException("Invalid host: " + hostString);
        }

        final HTTPHost host = new HTTPHost();
        // A host with no colon takes the default port. An empty string yields an empty name, and a
        // null string throws a NullPointerException.
        if (separatorIndex < 0) {
            host.name = hostString;
            host.port = defaultPort;
        }
        else if (separatorIndex > 0) {
            host.name = hostString.substring(0, separatorIndex);

            int portIndex = separatorIndex + 1;
            // A trailing colon, as in "host:", or a port that is not numeric falls back to the
            // default port; a numeric port is not range-checked.
            if (portIndex < hostString.length()) {
                try {
                    host.port = Integer.parseInt(hostString.substring(portIndex));
                } catch (NumberFormatException e) {
                    // if port is not recognised just set the default
                    host.port = defaultPort;
                }
            } else {
                host.port = defaultPort;
            }
        }

        return host;
    }

    /**
     * Replaces the host part of the URI
     *
     * @param uri
     * @param hostString
     * @return URI
     * @throws URISyntaxException
     */
    public static String changeHost(final URI uri, final String hostString) throws URISyntaxException {
        // The default port comes from the original URI's scheme, so a hostString with no port gets
        // 443 for https and 80 for anything else. The new URI always carries an explicit port.
        final HTTPHost host = parse(hostString, getDefaultPort(uri.getScheme()));
        final URI absoluteURI = new URI(uri.getScheme(), uri.getUserInfo(), host.name, host.port,
                        uri.getPath(), uri.getQuery(), uri.getFragment());
        return absoluteURI.toString();
    }

    /**
     * Replaces the host part of the URI
     *
     * @param uriString
     * @param hostString
     * @return URI
     * @throws URISyntaxException
     */
    public static String changeHost(final String uriString, final String hostString) throws URISyntaxException {
        return changeHost(URI.create(uriString), hostString);
    }

    /**
     * Converts relative URI to absolute URI
     * E.g.<br/>
     * <code>/some/path, http, web.example -> http://web.example:80/some/path</code><br/>
     * <code>user@/some/path, http, web.example -> http://user@web.example:80/some/path</code>
     *
     * @param requestURI
     * @param targetScheme
     * @param targetHost
     * @return the new URI string
     * @throws URISyntaxException
     */
    public static String makeAbsolute(final URI requestURI, final String targetScheme, final String targetHost)
                    throws URISyntaxException {
        String authority = parse(targetHost, getDefaultPort(targetScheme)).toString();
        String path = requestURI.getPath();

        // Setting the system property zaldarex.request.authority.strip to "true" drops user info
        // and any authority that was parsed from a relative request.
        if (!"true".equals(System.getProperty("zaldarex.request.authority.strip"))) {
            if (requestURI.getAuthority() != null) {
                int idx = requestURI.getAuthority().indexOf("@");
                if (idx != -1) {
                    authority = requestURI.getAuthority().substring(0, idx + 1) + authority;
                }
                // This handles a scheme-less request such as "//host/p", where the parsed
                // authority is really a path segment and is put back into the path.
                if (requestURI.getScheme() == null && requestURI.getAuthority().equals(requestURI.getHost())) {
                    path = "//" + requestURI.getAuthority() + path;
                }
            }
        }

        return (new URI(targetScheme, authority, path, requestURI.getQuery(), requestURI.getFragment())).toString();
    }

    private static int getDefaultPort(final String scheme) {
        // Any scheme other than "https", including null, defaults to 80.
        return "https".equals(scheme) ? 443 : 80;
    }
}
