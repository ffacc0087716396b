/*
 * Reads an HTTP/HTTPS proxy's settings from a registration configuration whose location is handed
 * to the superclass, and builds the HTTP registration message from them. Plain and secure settings
 * come through two inherited lookups, getProxyAttribute and getSecureProxyAttribute, and some of
 * them fall back to built-in defaults when absent. Keystore URLs and SSL protocol names are
 * resolved on first use and then cached in instance fields; their getters are synchronized so
 * concurrent callers see one resolved value. Chained (onward) proxy details are packed into the
 * inner ProxySettings holder.
 */
package com.zaldarex.proxy.http.registration;

import com.zaldarex.proxy.ProxyException;
import com.zaldarex.proxy.https.CertificateSupport;
import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.util.ProxyRegistrationFactory;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTTPProxyRegistrationFactory extends ProxyRegistrationFactory {

    private static final String REGISTRATION_XML = "registration.xml";

    private static final String PORT_ATTRIBUTE = "port";
    private static final String BIND_ADDRESS_ATTRIBUTE = "bind-address";

    private static final String PORT_DEFAULT = "3128";
    private static final String HTTPS_PORT_DEFAULT = "3129";
    private static final String HTTP_NAME_ATTRIBUTE = "http-name";
    private static final String HTTP_INITIAL_STATE_ATTRIBUTE = "http-initial-state";

    private static final String KEYSTORE_FILE_ATTRIBUTE = "keyStoreFile";
    private static final String KEYSTORE_TYPE_ATTRIBUTE = "keyStoreType";
    private static final String KEYSTORE_ALIAS_ATTRIBUTE = "keyStoreAlias";
    private static final String KEYSTORE_PASSWORD_ATTRIBUTE = "keyStorePassword";
    private static final String CERTIFICATE_SIGN_ALGORITHM = "signingAlgorithm";
    private static final String SERVER_PROTOCOL = "serverProtocol";
    private static final String CLIENT_PROTOCOL = "clientProtocol";

    private static final String PLAIN_TEXT_PORT = "plainCommsPort";
    private static final String OUTBOUND_KEYSTORE_URL = "outboundKeyStoreFile";
    private static final String OUTBOUND_KEYSTORE_PASSWORD = "outboundKeyStorePassword";
    private static final String PROXY_HOST = "host";
    private static final String PROXY_PORT = "port";
    private static final String PROXY_AUTH_USERNAME = "username";
    private static final String PROXY_AUTH_PASSWORD = "password";
    private static final String PROXY_HOST_FILTER = "hostFilter";
    private static final String PROXY_WHEN_ROUTING = "useOnwardProxyWhenRouting";
    private static final String MAX_CHUNKED_READ_TIME = "maxChunkedReadTime";

    private URL inboundKeystoreURL = null;
    private URL outboundKeystoreURL = null;
    private String inboundProtocol = null;
    private String outboundProtocol = null;

    private static final Logger logger = LoggerFactory.getLogger(HTTPProxyRegistrationFactory.class);

    public HTTPProxyRegistrationFactory() {
        // The default configuration must sit at the classpath root, because getResource returns
        // null when it is missing and the toString call would then throw a NullPointerException
        // during construction.
        super(HTTPProxyRegistrationFactory.class.getResource("/" + REGISTRATION_XML).toString());
    }

    public HTTPProxyRegistrationFactory(String configLocation) {
        super(configLocation);
    }

    public int getPort() throws ProxyException {
        try {
            // An absent attribute yields the default 3128, while a value such as "31a8" fails
            // parsing and is reported as a ProxyException naming the bad value.
            return Integer.parseInt(getProxyAttribute(PORT_ATTRIBUTE, PORT_DEFAULT));
        } catch (NumberFormatException nfe) {
            throw new ProxyException("The value '" + getProxyAttribute(PORT_ATTRIBUTE, PORT_DEFAULT) + "' provided for " + PORT_ATTRIBUTE
                    + " in the configuration file cannot be used, this must be a valid port number.");
        }
    }

    public String getBindAddress() {
        return getProxyAttribute(BIND_ADDRESS_ATTRIBUTE);
    }

    public int getSecurePort() throws ProxyException {
        try {
            // Mirrors getPort for the secure listener, which defaults to 3129.
            return Integer.parseInt(getSecureProxyAttribute(PORT_ATTRIBUTE, HTTPS_PORT_DEFAULT));
        } catch (NumberFormatException nfe) {
            throw new ProxyException("The value '" + getSecureProxyAttribute(PORT_ATTRIBUTE, HTTPS_PORT_DEFAULT) + "' provided for " + PORT_ATTRIBUTE
                    + " in the configuration file cannot be used, this must be a valid port number.");
        }
    }

    public String getSecureBindAddress() {
        return getSecureProxyAttribute(BIND_ADDRESS_ATTRIBUTE);
    }

    public synchronized URL getKeyStore() {
        // Only a non-null URL is cached, so a location that cannot be turned into a URL is looked
        // up again on every call.
        if (inboundKeystoreURL == null) {
            inboundKeystoreURL = getURLforLocation(getSecureProxyAttribute(KEYSTORE_FILE_ATTRIBUTE));
        }
        return inboundKeystoreURL;
    }

    public String getKeyStoreType() {
        return getSecureProxyAttribute(KEYSTORE_TYPE_ATTRIBUTE);
    }

    public String getKeyStoreAlias() {
        return getSecureProxyAttribute(KEYSTORE_ALIAS_ATTRIBUTE);
    }

    public String getKeyStorePassword() {
        return getSecureProxyAttribute(KEYSTORE_PASSWORD_ATTRIBUTE);
    }

    public String getSigningAlgorithm() {
        return getSecureProxyAttribute(CERTIFICATE_SIGN_ALGORITHM);
    }

    public ProxySettings getChainedProxy() {
        // Chained proxy attributes share a "proxy" prefix, giving names such as "proxyhost",
        // "proxyport" and "proxyuseOnwardProxyWhenRouting". Boolean.parseBoolean yields false for
        // null or anything other than "true" in any case.
        return new ProxySettings(getProxyAttribute("proxy" + PROXY_HOST),
                getProxyAttribute("proxy" + PROXY_PORT),
                getProxyAttribute("proxy" + PROXY_AUTH_USERNAME),
                getProxyAttribute("proxy" + PROXY_AUTH_PASSWORD),
                getProxyAttribute("proxy" + PROXY_HOST_FILTER),
                Boolean.parseBoolean(getProxyAttribute("proxy" + PROXY_WHEN_ROUTING)));
    }

    public ProxySettings getSecureChainedProxy() {
        // Same as getChainedProxy, but every value is read from the secure proxy's settings.
        return new ProxySettings(getSecureProxyAttribute("proxy" + PROXY_HOST),
                getSecureProxyAttribute("proxy" + PROXY_PORT),
                getSecureProxyAttribute("proxy" + PROXY_AUTH_USERNAME),
                getSecureProxyAttribute("proxy" + PROXY_AUTH_PASSWORD),
                getSecureProxyAttribute("proxy" + PROXY_HOST_FILTER),
                Boolean.parseBoolean(getSecureProxyAttribute("proxy" + PROXY_WHEN_ROUTING)));
    }

    @Override
    protected com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType getSourceType() {
        return com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType.HTTP_PROXY;
    }

    @Override
    protected Proxy.Registration.Builder createSpecificRegistration() {
        // get the builder and set the root for the http proxy self description - then add
        // it to the umbrella builder
        Proxy.HTTPRegistration.Builder http = Proxy.HTTPRegistration.newBuilder();

        // Set the port(s)
        String httpPort = getProxyAttribute(PORT_ATTRIBUTE, PORT_DEFAULT);
        String httpsPort = getSecureProxyAttribute(PORT_ATTRIBUTE, HTTPS_PORT_DEFAULT);
        String proxyPort;
        // The port text depends on which listeners exist: only HTTPS gives "3129", only HTTP gives
        // "3128", and both give "3128, 3129" with the defaults.
        if (!this.hasHTTPProxy()) {
            // If we've not got an HTTP proxy we must have a functional HTTPS one
            proxyPort = httpsPort;
        } else if (!this.hasHTTPSProxy()) {
            // Likewise if no HTTPS proxy then we must have a functional HTTP one
            proxyPort = httpPort;
        } else if (this.hasHTTPProxy() && this.hasHTTPSProxy()) {
            proxyPort = String.format("%s, %s", httpPort, httpsPort);
        } else {
            logger.log(Level.ERROR, "Should have either HTTP or HTTPS proxy configured");
            throw new IllegalStateException("Should have either HTTP or HTTPS proxy configured");
        }
        http.setProxyPort(proxyPort);

        // Set the bindAddress if it has been set.
        String bindAddress = getBindAddress();
        // Only the plain proxy's bind address is registered; the secure bind address is not added
        // here.
        if (bindAddress != null) {
            http.setProxyBindAddress(bindAddress);
        }

        // Now set on the Registration
        Proxy.Registration.Builder builder = Proxy.Registration.newBuilder();
        // The HTTP-specific part is wrapped in the generic registration builder, and its type is
        // set so receivers know which sub-message to read.
        builder.setType(Proxy.ProxyType.HTTP);
        builder.setHttpRegistration(http);

        return builder;
    }

    @Override
    public String getName() {
        Document document = getConfigurationDocument();
        if (document != null) {
            Element root = document.getDocumentElement();
            NodeList nl = root.getElementsByTagName("server");
            // getElementsByTagName searches every descendant, so the first "identifier" element
            // anywhere in the document is used. A missing or empty http-name falls back to the
            // superclass name.
            nl = root.getElementsByTagName("identifier");
            if (nl.getLength() > 0) {
                Element identifier = (Element) nl.item(0);
                String httpName = identifier.getAttribute(HTTP_NAME_ATTRIBUTE);
                // getAttribute returns an empty string when the attribute is absent
                if (httpName != null && !httpName.isEmpty()) {
                    return httpName;
                }
            }
        }
        return super.getName();
    }

    @Override
    public int getInitialObservationLevel() {
        Document document = getConfigurationDocument();
        if (document != null) {
            Element root = document.getDocumentElement();
            NodeList nl = root.getElementsByTagName("server");
            // Only the first "statistics" element is consulted, and only an http-initial-state of
            // "on", in any case, turns statistics recording on from the start; other values,
            // including an absent attribute, defer to the superclass.
            nl = root.getElementsByTagName("statistics");
            if (nl.getLength() > 0) {
                Element statistics = (Element) nl.item(0);

                String initialState = statistics.getAttribute(HTTP_INITIAL_STATE_ATTRIBUTE);
                if ("on".equalsIgnoreCase(initialState)) {
                    return ObservationRecorder.LEVEL_STATISTICS;
                }
            }
        }
        return super.getInitialObservationLevel();
    }

    public synchronized String getServerProtocol() {
        if (inboundProtocol == null) {
            // Picks the first name in the list that the JVM's SSLContext supports, defaulting to
            // "TLS". If none is supported an exception escapes and nothing is cached, so the next
            // call tries again.
            inboundProtocol = getSSLProtocolFromList(getSecureProxyAttribute(SERVER_PROTOCOL, "TLS"));
        }
        return inboundProtocol;
    }

    public synchronized String getClientProtocol() {
        if (outboundProtocol == null) {
            // The client default lists two candidates, so "SSL_TLS" is tried first and "TLS" is
            // used only when "SSL_TLS" is not available.
            outboundProtocol = getSSLProtocolFromList(getSecureProxyAttribute(CLIENT_PROTOCOL, "SSL_TLS, TLS"));
        }
        return outboundProtocol;
    }

    /**
     * Return the port provided for PLAIN to SECURE translation.
     * 
     * @return int port to be used, or 0 which will result in an ephemeral port being generated.
     */
    public int getPlainToSecurePort() {
        String port = getSecureProxyAttribute(PLAIN_TEXT_PORT, "0");
        try {
            return Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            // A non-numeric value such as "80x" is not fatal here; it is logged and treated as 0.
            logger.log(
                    Level.WARNING,
                    "The value '%s' provided for HTTPS %s in the configuration file cannot be used as it must be a valid port number.  A generated one will be used instead.",
                    port, PLAIN_TEXT_PORT);
            return 0;
        }
    }

    /**
     * Return the longest time, in seconds, that reading a chunked body may take.
     * 
     * @return seconds, or 0 (also for an absent or unusable value) for no limit.
     */
    public int getMaxChunkedReadTime() {
        String seconds = getProxyAttribute(MAX_CHUNKED_READ_TIME, "0");
        try {
            return Integer.parseInt(seconds);
        } catch (NumberFormatException nfe) {
            // As with the plain-to-secure port, a non-numeric value is logged and replaced by 0.
            logger.log(Level.WARNING, "The value '%s' provided for HTTP %s in the configuration file cannot be used as it must be a number of seconds.  No limit will be used instead.",
                    seconds, MAX_CHUNKED_READ_TIME);
            return 0;
        }
    }

    public synchronized URL getOutboundKeyStore() {
        if (outboundKeystoreURL == null) {
            // Cached in the same way as the inbound keystore; a null result is retried on the next
            // call.
            outboundKeystoreURL = getURLforLocation(getSecureProxyAttribute(OUTBOUND_KEYSTORE_URL));
        }
        return outboundKeystoreURL;
    }

    public String getOutboundKeyStorePassword() {
        return getSecureProxyAttribute(OUTBOUND_KEYSTORE_PASSWORD);
    }

    private URL getURLforLocation(String location) {
        try {
            // A null location makes the File constructor throw; the catch below then turns this
            // into a null result.
            File f = new File(location);
            if (!f.exists()) {
                // When nothing exists at the path on disk, the same path is looked up from the
                // classpath root. For example, "keys/proxy.jks" packaged in a jar resolves to that
                // resource.
                URL res = CertificateSupport.class.getResource("/" + location);
                if (res != null) {
                    return res;
                }
            }
            // Reached when the file exists, or when neither the file nor the resource is found. In
            // the second case the result is a URL to a file that does not exist, not null.
            return f.toURI().toURL();
        } catch (Exception e) {
            return null;
        }
    }

    private String getSSLProtocolFromList(String candidates) {
        // Candidates are comma separated and tried in order, so for "TLSv1.2, TLS" the second name
        // is tried only if the first is unsupported.
        for (String candidate : candidates.split(",")) {
            try {
                // getInstance fails on surrounding whitespace, so trim first.
                candidate = candidate.trim();
                // Used only as a probe. The context is discarded, and NoSuchAlgorithmException
                // marks the name as unsupported.
                SSLContext.getInstance(candidate);
                return candidate;
            } catch (NoSuchAlgorithmException e) {
                // Not the one we are looking for!
            }
        }
        // Reached only when no candidate is supported; the message quotes the full list as
        // configured.
        throw new RuntimeException("Unable to create security context for any of " + candidates);
    }

    /**
     * This class is a pure data class holding all the proxy details needed to establish a chained
     * proxy connection.
     *
     */
    public class ProxySettings {
        /**
         * This is an inner, non-static class, so each instance keeps a reference to the factory
         * that created it. The port is held as the unparsed configuration string.
         */
        public final String host;
        public final String port;
        public final String username;
        public final String password;
        public final String hostFilter;
        public final boolean useOnwardProxyWhenRouting;

        /**
         * Creates the settings for a chained proxy.
         * 
         * @param host to be used for chained proxy
         * @param port for the chained proxy connection
         * @param username for the proxy authentication
         * @param password for the proxy authentication
         * @param hostFilter the hosts (ProxyHostFilter syntax) to reach through the proxy, null for all
         * @param useOnwardProxyWhenRouting whether requests routed to a stub still go through the proxy
         */
        public ProxySettings(String host, String port, String username, String password, String hostFilter,
                boolean useOnwardProxyWhenRouting) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            this.hostFilter = hostFilter;
            this.useOnwardProxyWhenRouting = useOnwardProxyWhenRouting;
        }
    }
}
