/*
 * Reads an XML registration configuration and turns it into the state a proxy needs to register
 * with a server. A subclass supplies a log source type and a registration builder. After
 * construction the caller must run init, which records the host, class location, user, OS name and
 * runtime name, parses the file into attribute maps, a domain map and exclude patterns, and then
 * creates the remote server logger. The getters and createRegistration only read that state, so
 * before init they give null, empty maps or defaults.
 */
package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.logger.util.RemoteServerLogger;
import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;
import com.zaldarex.vie.comms.util.PlainThreadFactory;
import com.zaldarex.vie.comms.util.Utils;
import com.zaldarex.vie.comms.version.Version;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class ProxyRegistrationFactory {

    private static final Logger logger = LoggerFactory.getLogger(ProxyRegistrationFactory.class);

    /**
     * Names looked up in the configuration. getElementsByTagName matches elements at any depth
     * below the element it is called on, and for most single elements only the first match is
     * read.
     */
    protected static final String SERVER_ELEMENT = "server";
    protected static final String BASE_URL_ATTRIBUTE = "base-url";
    protected static final String SECURITY_TOKEN_ATTRIBUTE = "security-token";
    protected static final String HTTP_PROXY_ELEMENT = "http-proxy";
    protected static final String HTTPS_PROXY_ELEMENT = "https-proxy";
    protected static final String DOMAINS_ELEMENT = "domains";
    protected static final String IDENTIFIER_ELEMENT = "identifier";
    protected static final String STATISTICS_ELEMENT = "statistics";
    protected static final String DOMAIN_ELEMENT = "domain";
    protected static final String NAME_ATTRIBUTE = "name";
    protected static final String INITIAL_STATE_ATTRIBUTE = "initial-state";
    protected static final String ENVIRONMENT_ELEMENT = "environment";
    protected static final String LOGGER_ELEMENT = "logger";
    protected static final String LOGGER_LEVEL_ATTRIBUTE = "level";
    /**
     * Also used as the key prefix for a chained proxy's attributes in the proxy attribute maps.
     */
    protected static final String CHAIN_PROXY_ELEMENT = "proxy";
    protected static final String OBSERVED_RESOURCES_ELEMENT = "observed-resources";
    protected static final String EXCLUDE_ELEMENT = "exclude";

    /**
     * Together with classLocation, user, osName and pid, this is null until init has run.
     */
    private String host;

    private URL classLocation;

    /**
     * A URI string passed unchanged to DocumentBuilder.parse; it is not checked until init.
     */
    private final String configLocation;
    private String user;
    private String osName;
    /**
     * Holds the whole RuntimeMXBean name; no part of it is parsed out here.
     */
    private String pid;

    /**
     * Null when there is no identifier element; an empty string when that element has no name
     * attribute, because DOM getAttribute returns "" for a missing attribute.
     */
    private String name;

    /**
     * Returns whether an hostname points to the local machine.
     * @param hostName
     * @return
     */
    public static boolean isLocalhost(String hostName) {
    	// A null name is never local.
    	if (hostName == null) {
            return false;
        }

        hostName = hostName.trim();

        if ("localhost".equals(hostName.toLowerCase()) || "127.0.0.1".equals(hostName)
        		|| "::1".equals(hostName)) {
            return true;
        }

        return false;
    }

    public static String getMachineName() throws UnknownHostException {
        // An UnknownHostException from here is rewrapped by init as a ProxyRegistrationException.
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * Stays 0 unless the statistics element has initial-state "on".
     */
    private int initialObservationLevel = 0;

    private URI serverBaseURI;
    /**
     * Stays null unless the server element has a non-empty security-token attribute.
     */
    private ObjectCommunicatorImpl.SecurityToken securityToken;
    /**
     * Every attribute of the first logger element, keyed by attribute name with its raw value.
     */
    private final Map<String, String> logAttributes = new HashMap<String, String>();
    /**
     * Holds the http-proxy attributes plus those of its first nested proxy element under prefixed
     * keys such as "proxyhost".
     */
    private final Map<String, String> proxyAttributes = new HashMap<String, String>();
    private final Map<String, String> secureProxyAttributes = new HashMap<String, String>();
    /**
     * Maps a domain name to its environment names; if a domain name repeats, the later element
     * replaces the earlier one.
     */
    private final Map<String, List<String>> registrationDomains = new HashMap<String, List<String>>();
    /**
     * Kept after init so callers can read configuration that this class does not interpret.
     */
    private Document document;
    private ServerLogger serverLogger;
    /**
     * Handed to RemoteServerLogger when init creates the server logger.
     */
    private final ThreadFactory factory;
    
    /**
     * A map of attribute names to patterns which should be excluded from observation.
     * This will be empty if no list has been configured.
     */
    private final Map<String, Pattern> observedResourcesExcludes = new HashMap<String, Pattern>();

    /**
     * @param configLocationUri the location to load the configuration from
     */
    public ProxyRegistrationFactory(final String configLocationUri) {
    	// Uses a PlainThreadFactory for the server logger's threads.
    	this(new PlainThreadFactory(), configLocationUri);
    }

    /**
     * @param factory
     *            Factory for creating new threads.
     * @param configLocationUri the location to load the configuration from
     */
    public ProxyRegistrationFactory(final ThreadFactory factory, String configLocationUri) {
        super();
        this.factory = factory;
        this.configLocation = configLocationUri;
    }

    /**
     * @return the default location of the configuration file.
     */
    public static URI getDefaultConfigLocation() {
        try {
            // URI.resolve replaces the last path segment, so "file:/opt/p/lib/x.jar" becomes
            // "file:/opt/p/lib/registration.xml".
            return findURIClassLocation().toURI().resolve("registration.xml");
        } catch (URISyntaxException e) {
            // Both failure paths give null instead of throwing, so callers must check the result.
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Initialise the proxy registration factory and start the server logger
     * communication thread.
     * @throws ProxyRegistrationException
     */
    public void init() throws ProxyRegistrationException {

        // Write version to log for diagnostics
        logger.log(Level.INFO, "RIT Version: " + Version.CURRENT_VERSION);

        // Resolving the host comes first; if it fails, init stops before any file is read.
        try {
            //TODO is this host name meaningful for TG on Windows ?
            this.host = getMachineName();
        } catch (UnknownHostException e) {
            throw new ProxyRegistrationException("Failed to get proxy host", e);
        }

        // Stored so that createRegistration can report where the classes were loaded from.
        this.classLocation = findURIClassLocation();
        this.user = System.getProperty("user.name");
        this.osName = System.getProperty("os.name");
        // Collect the PID
        this.pid = ManagementFactory.getRuntimeMXBean().getName();

        logger.log(Level.INFO, "Loading configuration from " + configLocation);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Do not resolve external entities while reading the configuration
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Any I/O or parse failure leaves the later maps unfilled and is turned into a
            // ProxyRegistrationException below.
            document = db.parse(configLocation);

            Element root = document.getDocumentElement();

            NodeList nl = root.getElementsByTagName(SERVER_ELEMENT);
            // The server element is optional; without it serverBaseURI stays null and that null is
            // passed to RemoteServerLogger.
            if (nl.getLength() > 0) {
                Element server = (Element) nl.item(0);
                String serverURL = Java5SafeIDNUtils.encodeHostWithinURI(server.getAttribute(BASE_URL_ATTRIBUTE));
                if (!serverURL.endsWith("/")) {
                    serverURL += "/";
                }
                this.serverBaseURI = new URI(serverURL);
                String token = server.getAttribute(SECURITY_TOKEN_ATTRIBUTE);
                // A missing attribute reads as "", so the length check leaves securityToken null
                // in that case.
                if (token != null && token.length() != 0) {
                	securityToken = new ObjectCommunicatorImpl.SecurityToken(token);
                }
            }

            nl = root.getElementsByTagName(LOGGER_ELEMENT);
            if (nl.getLength() > 0) {
                Element loggerElement = (Element) nl.item(0);

                NamedNodeMap attributes = loggerElement.getAttributes();
                // Copies the attributes verbatim; the level is interpreted later by getLogLevel.
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node attribute = attributes.item(i);
                    logAttributes.put(attribute.getNodeName(), attribute.getNodeValue());
                }
            }

            nl = root.getElementsByTagName(IDENTIFIER_ELEMENT);
            if (nl.getLength() > 0) {
                Element identifier = (Element) nl.item(0);
                this.name = identifier.getAttribute(NAME_ATTRIBUTE);
            }

            nl = root.getElementsByTagName(STATISTICS_ELEMENT);
            if(nl.getLength() > 0) {
            	Element statistics = (Element) nl.item(0);
            	String initialState = statistics.getAttribute(INITIAL_STATE_ATTRIBUTE);
            	// Any other value, including a missing attribute, leaves the level at 0.
            	if("on".equalsIgnoreCase(initialState)) {
            		initialObservationLevel = ObservationRecorder.LEVEL_STATISTICS;
            	}
            }
            
            // Gathers every value for each attribute name before compiling, so that repeated names
            // can be merged into one pattern.
            Map<String, String> tempExcludes = new HashMap<String, String>();

            nl = root.getElementsByTagName(OBSERVED_RESOURCES_ELEMENT);
            if(nl.getLength() > 0) {
                Element observedResources = (Element) nl.item(0);
                NodeList excludesList = observedResources.getElementsByTagName(EXCLUDE_ELEMENT);
                for(int i = 0; i < excludesList.getLength(); i++) {
                    Element excludes = (Element) excludesList.item(i);
                    final NamedNodeMap attributes = excludes.getAttributes();
                    for(int j = 0; j < attributes.getLength(); j++) {
                        final Node attribute = attributes.item(j);
                        // Values for the same attribute are joined as regex alternatives; for
                        // example host="a.*" on one exclude and host="b.*" on another give
                        // "a.*|b.*".
                        String s = tempExcludes.get(attribute.getNodeName());
                        if(s != null) {
                            s += "|" + attribute.getNodeValue();
                        } else {
                            s = attribute.getNodeValue();
                        }
                        tempExcludes.put(attribute.getNodeName(), s);
                    }
                }
            }

            // Compiles each merged string; an invalid one is logged and its whole attribute is
            // left out, while the other attributes are still kept.
            for(Map.Entry<String, String> entry : tempExcludes.entrySet())
            {
                final String val = entry.getValue();
                try {
                    //we do a syntax check on the string
                    final Pattern p = Pattern.compile(val);
                    this.observedResourcesExcludes.put(entry.getKey(), p);
                }catch (PatternSyntaxException e) {
                    logger.log(Level.WARNING, "A syntax exception occurred processing observed resource excludes list " + val );
                }
            }

            nl = root.getElementsByTagName(HTTP_PROXY_ELEMENT);
            if (nl.getLength() > 0) {
                Element proxy = (Element) nl.item(0);

                NamedNodeMap attributes = proxy.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node attribute = attributes.item(i);
                    proxyAttributes.put(attribute.getNodeName(), attribute.getNodeValue());
                }

                NodeList pnl = proxy.getElementsByTagName(CHAIN_PROXY_ELEMENT);
                if (pnl.getLength() > 0) {
                    Element chainedProxy = (Element) pnl.item(0);

                    NamedNodeMap chainAttrs = chainedProxy.getAttributes();
                    for (int i = 0; i < chainAttrs.getLength(); i++) {
                        Node attribute = chainAttrs.item(i);
                        // Prefixes chained attribute names, e.g. "port" becomes "proxyport"; a
                        // parent attribute with that same full name would be overwritten.
                        proxyAttributes.put(CHAIN_PROXY_ELEMENT + attribute.getNodeName(), attribute.getNodeValue());
                    }
                }
            }

            // Mirrors the http-proxy handling but fills the separate secure map.
            nl = root.getElementsByTagName(HTTPS_PROXY_ELEMENT);
            if (nl.getLength() > 0) {
                Element proxy = (Element) nl.item(0);

                NamedNodeMap attributes = proxy.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node attribute = attributes.item(i);
                    secureProxyAttributes.put(attribute.getNodeName(), attribute.getNodeValue());
                }

                NodeList pnl = proxy.getElementsByTagName(CHAIN_PROXY_ELEMENT);
                if (pnl.getLength() > 0) {
                    Element chainedProxy = (Element) pnl.item(0);

                    NamedNodeMap chainAttrs = chainedProxy.getAttributes();
                    for (int i = 0; i < chainAttrs.getLength(); i++) {
                        Node attribute = chainAttrs.item(i);
                        secureProxyAttributes.put(CHAIN_PROXY_ELEMENT + attribute.getNodeName(), attribute.getNodeValue());
                    }
                }
            }

            nl = root.getElementsByTagName(DOMAINS_ELEMENT);
            if (nl.getLength() > 0) {
                Element domains = (Element) nl.item(0);

                // Domain elements at any depth under domains are read; a domain with no name
                // attribute is stored under "".
                NodeList dnl = domains.getElementsByTagName(DOMAIN_ELEMENT);
                for (int i = 0; i < dnl.getLength(); i++) {

                    Element domain = (Element) dnl.item(i);

                    String dName = domain.getAttribute(NAME_ATTRIBUTE);

                    // Environment lookup is also by descendant, so environments at any depth in
                    // the domain are collected in document order.
                    NodeList enl = domain.getElementsByTagName(ENVIRONMENT_ELEMENT);
                    List<String> envs = new ArrayList<String>();
                    for (int j = 0; j < enl.getLength(); j++) {
                        Element environment = (Element) enl.item(j);
                        envs.add(environment.getAttribute(NAME_ATTRIBUTE));
                    }

                    registrationDomains.put(dName, envs);
                }
            }

            // Created last because getLogLevel reads logAttributes and getHost needs host;
            // getSourceType is the subclass hook, and it is called here during init.
            serverLogger = new RemoteServerLogger(factory, getLogLevel(), getSourceType(), this.getHost(), this.serverBaseURI);

        } catch (ParserConfigurationException e) {
            throw new ProxyRegistrationException("Failed to create document builder", e);
        } catch (URISyntaxException e) {
            throw new ProxyRegistrationException("Invalid Rational Test Control Panel base URL", e);
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this clause must stay before
            // the IOException clause or the code will not compile.
            throw new ProxyRegistrationException("Failed to resolve log URL", e);
        } catch (SAXException e) {
            throw new ProxyRegistrationException("Failed to parse " + configLocation, e);
        } catch (FileNotFoundException e) {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new ProxyRegistrationException("Failed to find file " + e.getMessage());
        } catch (IOException e) {
            // Catches the remaining I/O failures, those that are not FileNotFoundException or
            // MalformedURLException.
            throw new ProxyRegistrationException("Failed to parse " + configLocation, e);
        }
    }

    private static URL findURIClassLocation() {
        final URL url = findClassLocation();
        try {
            // toURI is called only as a check; it throws for characters such as spaces that URL
            // accepts but URI rejects.
            url.toURI();
        } catch (final URISyntaxException e) {
            try {
                // Escape spaces so that the location can be turned into a valid URI.
                return new URL(url.toString().replace(" ", "%20"));
            } catch (MalformedURLException e1) {
                //  Ignore
            }
        }
        // Returned unchanged when it is already a valid URI or when escaping does not produce a
        // valid URL.
        return url;
    }

    private static URL findClassLocation() {
        // This may return null if this jar is loaded by the bootstrap class loader.
        final CodeSource codeSource = ProxyRegistrationFactory.class.getProtectionDomain().getCodeSource();
        final URL location;
        // The code source location is normally the jar or directory the class was loaded from.
        if (codeSource != null) {
            location = codeSource.getLocation();
        } else {
            // If we can't find it in the code source, take it from the class file resource URL.
            final String urlString =
                ProxyRegistrationFactory.class.getResource("/" + ProxyRegistrationFactory.class.getName().replace('.', '/') + ".class").toString();
            try {
                // Cuts a jar resource URL down to the jar, e.g. "jar:file:/a/b.jar!/com/x/Y.class"
                // becomes "file:/a/b.jar"; this depends on the URL containing both "file:" and
                // '!'.
                location = new URL(urlString.substring(urlString.indexOf("file:"), urlString.indexOf('!')));
            } catch (MalformedURLException e) {
                // Wrapped in an Error, which the exception clauses in init do not catch.
                throw new AssertionError(e);
            }
        }
        return location;
    }

    /**
     * @return the level to log at.
     */
    public com.zaldarex.vie.comms.logger.Logger.LogEvent.Level getLogLevel() {
        // Reads the logger level attribute through the enum overload, with the server logger's
        // default level as the fallback.
        return getLogAttribute(LOGGER_LEVEL_ATTRIBUTE, ServerLogger.DEFAULT_LOG_LEVEL);
    }

    /**
     * @return the proxy host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the location of the proxy class file
     */
    public URL getClassLocation() {
        return classLocation;
    }

    /**
     * @return the location of the configuration file
     */
    public String getConfigLocation() {
        return configLocation;
    }

    /**
     * @return the user the proxy is running as
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the operating system name the proxy is running on
     */
    public String getOsName() {
        return osName;
    }

    /**
     * Null before init or when there is no server element; otherwise it ends with "/".
     */
    public URI getServerBaseURI() {
        return serverBaseURI;
    }

    /**
     * Returns null when the logger element had no such attribute.
     */
    public String getLogAttribute(String name) {
        return logAttributes.get(name);
    }

    /**
     * Passes the raw value, which may be null, and the default to Utils.defaultIfEmpty.
     */
    public String getLogAttribute(String name, String defaultValue) {
        return Utils.defaultIfEmpty(logAttributes.get(name), defaultValue);
    }

    /**
     * Passes the raw value and the enum default to Utils.defaultIfNotEnumValue.
     */
    public <T extends Enum<T>> T getLogAttribute(String name, T defaultValue) {
        return Utils.defaultIfNotEnumValue(logAttributes.get(name), defaultValue);
    }

    /**
     * Chained proxy values are found under prefixed names such as "proxyhost".
     */
    public String getProxyAttribute(String name) {
        return proxyAttributes.get(name);
    }

    public String getSecureProxyAttribute(String name) {
        return secureProxyAttributes.get(name);
    }

    public String getProxyAttribute(String name, String defaultValue) {
        return Utils.defaultIfEmpty(proxyAttributes.get(name), defaultValue);
    }

    public String getSecureProxyAttribute(String name, String defaultValue) {
        return Utils.defaultIfEmpty(secureProxyAttributes.get(name), defaultValue);
    }

    public <T extends Enum<T>> T getProxyAttribute(String name, T defaultValue) {
        return Utils.defaultIfNotEnumValue(proxyAttributes.get(name), defaultValue);
    }

    public Map<String, List<String>> getRegistrationDomains() {
        // The map view cannot be modified, but the environment lists inside it are the same List
        // objects held in the field and are not wrapped.
        return Collections.unmodifiableMap(registrationDomains);
    }

    /**
     * Null before init.
     */
    public Document getConfigurationDocument() {
    	return document;
    }

    public Proxy.Registration createRegistration() {
        // The subclass builder comes first; the set calls below replace any values it put on those
        // fields, while addRegistrationDomains adds to any domains it already has.
        final Proxy.Registration.Builder registration = createSpecificRegistration();
        registration.setUsername(this.getUser());

        // Needs init to have run, because classLocation is null before it.
        registration.setClassLocation(getClassLocation().toString());
        registration.setConfigLocation(getConfigLocation());
        registration.setHost(getHost());
        registration.setVersion(Version.CURRENT_VERSION);
        registration.setOsName(getOsName());
        registration.setPid(this.getPid());
        registration.setInitialObservationLevel(getInitialObservationLevel());

        // The name is null only before init or when there is no identifier element; an identifier
        // element without a name attribute still sets "".
        if (this.getName() != null) {
            registration.setName(this.getName());
        }

        // Domains are added in HashMap iteration order, which is not the order of the document.
        for (Map.Entry<String, List<String>> entry : getRegistrationDomains().entrySet()) {
            Proxy.RegistrationDomain.Builder domain = Proxy.RegistrationDomain.newBuilder();
            domain.setName(entry.getKey());
            domain.addAllEnvironmentNames(entry.getValue());
            registration.addRegistrationDomains(domain);
        }

        registration.setLogLevel(getLogLevel());
        return registration.build();
    }

    public String getName() {
        return name;
    }

    public String getPid() {
        return pid;
    }

    public ServerLogger getServerLogger() {
        return serverLogger;
    }

    /**
     * True when the http-proxy element or its chained proxy supplied at least one attribute; an
     * element with no attributes counts as no proxy.
     */
    public boolean hasHTTPProxy() {
        return !proxyAttributes.isEmpty();
    }

    public boolean hasHTTPSProxy() {
        return !secureProxyAttributes.isEmpty();
    }

    /**
     * Called by init when it creates the server logger, so a subclass must be able to answer
     * before init finishes.
     */
    protected abstract com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType getSourceType();

    /**
     * Must return a new builder; createRegistration adds the common fields to it and builds it.
     */
    protected abstract Proxy.Registration.Builder createSpecificRegistration();

	public ObjectCommunicatorImpl.SecurityToken getSecurityToken() {
		return securityToken;
	}

	/**
	 * Either 0 or ObservationRecorder.LEVEL_STATISTICS, depending on the statistics element.
	 */
	public int getInitialObservationLevel() {
		return initialObservationLevel;
	}

    /**
     * Returns the field itself rather than a copy or view, so changes made by a caller are seen by
     * this instance.
     */
    public Map<String, Pattern> getExcludedObservationResourcePatterns()
    {
        return observedResourcesExcludes;
    }
}
