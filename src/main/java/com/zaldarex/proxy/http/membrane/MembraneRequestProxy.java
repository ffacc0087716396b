package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.http.message.RequestProxy;
import com.zaldarex.proxy.http.util.Utils;
import com.zaldarex.proxy.http.xml.StaxReader;
import com.zaldarex.proxy.tcp.ProxyUtils;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;
import com.brideto.membrane.core.exchange.Exchange;
import com.brideto.membrane.core.http.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class wraps the Membrane Request and allows us to manage the request in the
 * context of the {@link Exchange} between client and backend service.
 */
public class MembraneRequestProxy extends MembraneMessageProxy implements RequestProxy {

    private static final Logger logger = LoggerFactory.getLogger(MembraneRequestProxy.class);

    private final Exchange exchange;
    private String destinationHost;
    private Integer destinationPort;
    private String destinationPath;
    private String destinationQuery;
    private final String destinationScheme;
    
    private String rawPath;
    private String rawQuery;
    private Document xml;

    /**
     * Wraps one exchange; destination fields start null and are filled lazily by parseURI the
     * first time any getter finds its field null.
     */
    public MembraneRequestProxy(final Exchange exchange, String scheme) {
        this.exchange = exchange;
        this.destinationScheme = scheme;
    }

    @Override
    protected Request getMessage() {
        return exchange.getRequest();
    }
    
    @Override
    public String getSourceHost() {
        return exchange.getSourceHostname();
    }
    
    @Override
    public long getTimeReceived() {
        return exchange.getTimeReqReceived();
    }

    @Override
    public String getHTTPMethod() {
        return getMessage().getMethod();
    }
    
    /**
     * Path and query are kept decoded, so they are re-encoded here; the query is appended only when
     * non-empty, so "/a" with query "" stays "/a" and with "x=1" becomes "/a?x=1".
     */
    @Override
    public String getURI() {
        String path = getDestinationPath();
        String query = getDestinationQuery();
        // re-encode the decoded path and query
        try {
            URI u = new URI("http", "localhost", path, query, null);
            path = u.getRawPath();
            query = u.getRawQuery();
        } catch (URISyntaxException e) {
            // nothing to do
        }
        if (query != null && query.length() > 0) {
            path += "?" +query;
        }
        return path;
    }

    /**
     * Return port in case of negative value return from the parsed uri
     *
     * @param destinationPort
     * @return destinationPort or the appropriate default port: https: 443 / http: 80
     */
    private int getValidDestinationPort(final int destinationPort) {
        int loDestinationPort = destinationPort;
        // Zero and negative ports both fall back to the default, so a URI without a port
        // (getPort() returns -1) yields 443 for an "https" scheme and 80 for any other scheme.
        if (loDestinationPort > 0) {
            return loDestinationPort;
        }
        loDestinationPort = "https".equalsIgnoreCase(destinationScheme) ? 443 : 80;

        return loDestinationPort;
    }

    @Override
    public String getDestinationHost() {
        // A single parseURI call fills every field it can, so later getters usually skip parsing;
        // a field that stays null makes each later call parse again.
        if (null == destinationHost) {
            parseURI();
        }
        return destinationHost;
    }

    @Override
    public Integer getDestinationPort() {
        if (null == destinationPort) {
            parseURI();
        }
        return destinationPort;
    }

    @Override
    public String getDestinationPath() {
        if (null == destinationPath) {
            parseURI();
        }
        return destinationPath;
    }

    @Override
    public String getRawPath() {
        if (null == rawPath) {
            parseURI();
        }
        return rawPath;
    }

    @Override
    public String getRawQuery() {
        if (null == rawQuery) {
            parseURI();
        }
        return rawQuery;
    }

    private String getDestinationQuery() {
        if (null == destinationQuery) {
            parseURI();
        }
        return destinationQuery;
    }

    @Override
    public String getTextAtPath(String... path) {
        // Each call parses the body afresh from the start; nothing is cached between path lookups.
        InputStream in = new ByteArrayInputStream(getContent());
        StaxReader staxReader = null;
        try {
            staxReader = new StaxReader(in, getContentCharset());
            if (staxReader.seek(path)) {
                return staxReader.getElementText();
            }
        } catch (XMLStreamException xse) {
            // Parse failures are logged and the method falls through to return null, the same
            // result as a path that is not found.
            logger.log(Level.WARNING, "Failed to extract text at path: %s from body: %s",
                                      path, xse.getMessage());
        } finally {
            if (staxReader != null) {
                staxReader.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    logger.log(Level.WARNING, "Failed to close request body input stream: %s",
                                              ioe.getMessage());
                }
            }
        }

        return null;
    }

    @Override
    public String getElementAtPath(String... path) {
        // Same flow as getTextAtPath but returns the name of the next element after the path
        // instead of its text.
        InputStream in = new ByteArrayInputStream(getContent());
        StaxReader staxReader = null;
        try {
            staxReader = new StaxReader(in, getContentCharset());
            if (staxReader.seek(path)) {
                return staxReader.nextElementName();
            }
        } catch (XMLStreamException xse) {
            logger.log(Level.WARNING, "Failed to extract element at path: %s from body: %s",
                                      path, xse.getMessage());
        } finally {
            if (staxReader != null) {
                staxReader.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    logger.log(Level.WARNING, "Failed to close request body input stream: %s",
                                              ioe.getMessage());
                }
            }
        }

        return null;
    }

    @Override
    public Document getDocument() {
        if (xml == null) {
            try {
                // Any parse failure leaves xml null, so a body that is not XML is parsed again on
                // every call.
                xml = Utils.getDocument(getContent());
            } catch (SAXException | IOException | ParserConfigurationException e) {
            }
        }
        return xml;
    }

    /**
     * Use Java standard URI class to parse the original request URI so the individual components
     * can be returned by the associated methods
     */
    private void parseURI() {
        Request request = exchange.getRequest();
        // CONNECT requests carry an authority ("host:port") rather than a path, so only host and
        // port are set and path and query stay null.
        if (request != null && request.isCONNECTRequest()) {
            String uri = request.getUri();
            // Falls back to the exchange's original URI when the request line gives nothing
            // usable.
            if (uri == null || uri.trim().isEmpty() || "N/A".equals(uri)) {
                uri = exchange.getOriginalRequestUri();
            }

            if (!parseEndpoint(uri)) {
                logger.log(Level.WARNING, "Unable to extract destination from CONNECT request: %s", uri);
            }
        } else {
            // First of all try to get URI with Java standard URI, if it fails get the
            // host and port from the Host header of the HTTP message and the URI with URL
            try {
                // Pipes are encoded before parsing so a '|' in the URI does not raise
                // URISyntaxException; the query is decoded back at the end so callers see the
                // pipes.
                URI requestURI = new URI(ProxyUtils.encodePipes(exchange.getOriginalRequestUri()));
                destinationHost = requestURI.getHost();
                // Failed to get host from URI, try to get it from Host header field
                if (destinationHost == null) {
                    // Relative request URIs have no host, so the Host header is used;
                    // parseEndpoint also sets destinationPort from it.
                    String host = getMessage().getHeader().getHost();
                    if (!parseEndpoint(host)) {
                        logger.log(Level.WARNING, "Unable to extract destination from Host header: %s", host);
                    }
                }
            
                // A port taken from the Host header is kept; otherwise the URI port is used, with
                // the scheme default when absent.
                if (destinationPort == null || destinationPort <= 0) {
                    destinationPort = getValidDestinationPort(requestURI.getPort());
                }
                destinationPath = requestURI.getPath();
                rawPath = requestURI.getRawPath();
                rawQuery = requestURI.getRawQuery();
                destinationQuery = ProxyUtils.unencodePipes(requestURI.getQuery());

            // Fail back to URL parsing
            } catch (URISyntaxException e) {
                try {
                    // When the URI class rejects the string, java.net.URL is used instead; it is
                    // more lenient, and here raw and decoded path and query get the same values.
                    URL url = getValidUrl();
                    destinationHost = url.getHost();
                    destinationPort = getValidDestinationPort(url.getPort());
                    destinationPath = url.getPath();
                    rawPath = url.getPath();
                    destinationQuery = url.getQuery();
                    rawQuery = url.getQuery();
                } catch (Exception exception) {
                    // Empty strings and -1 mark a parse failure and stop the getters from parsing
                    // again.
                    destinationHost = "";
                    destinationPort = -1;
                    destinationPath = "";
                    rawPath = "";
                    destinationQuery = "";
                    rawQuery = "";
                    logger.log(Level.ERROR, 
                               MessageFormat.format("Failed to parse URI ({0})", exchange.getOriginalRequestUri()),
                               exception);
                }
            }
        }
    }

    /**
     * In case of an invalid URL raise an exception
     *
     * @return URL
     * @throws MalformedURLException
     */
    private URL getValidUrl() throws MalformedURLException {
        URL url;
        // Relative request paths are resolved using the Host header from the request
        String spec = exchange.getOriginalRequestUri();
        if (!spec.startsWith("http")) {
            String host = getMessage().getHeader().getHost();
            if (!parseEndpoint(host)) {
                logger.log(Level.WARNING, "Unable to extract destination from Host header: %s", host);
            }

            // Modify the spec so it becomes absolute
            url = new URL("http", destinationHost, destinationPort, ""); //$NON-NLS-1$ //$NON-NLS-2$
            url = new URL(url, spec);
        } else {
            url = new URL(spec);
        }
        return url;
    }

    /**
     * Extract destination host and port.  Note that port may not be present.
     *
     * @param hostString Should be in the form
     *                   host (port ignored):
     *                       hostname,
     *                       IPv4,
     *                       bracketed IPv6 expression of flavor 1
     *                       bracketed IPv6 expression of flavor 2 or
     *                   host:port:
     *                       hostname:port,
     *                       IPv4:port,
     *                       bracketed IPv6 expression of flavor 1:port or
     *                       bracketed IPv6 expression of flavor 2:port
     *
     * @return True if parsed successfully to get destination host
     */
    private boolean parseEndpoint(String hostString) {
        try {
            URI uri = new URI("http://" + hostString);
            destinationHost = null == uri.getHost() ? "" : uri.getHost();
            destinationPort = uri.getPort();

            // An empty host means URI accepted the string but could not find a server-based
            // authority, e.g. a hostname with an underscore.
            if (!"".equals(destinationHost)) {
                // We were able to extract destinationHost
                return true;
            }

            // The hostname didn't parse into a valid URI, so split it manually
            String[] dest = hostString.split(":");
            if (dest.length == 1) {
                // we had hostname or IPv4
                destinationHost = dest[0];
                destinationPort = -1;
                return true;
            } else if (dest.length == 2) {
                // we had hostname:port or IPv4:port
                destinationHost = dest[0];
                try {
                    destinationPort = Integer.parseInt(dest[1]);
                    return true;
                } catch (NumberFormatException nfe) {
                    // invalid host:port
                    destinationPort = -1;
                    return true;
                }
            } else {
                // couldn't parse into host/port
                destinationHost = "";
                destinationPort = -1;
                return false;
            }

        } catch (URISyntaxException e) {
            destinationHost = "";
            destinationPort = -1;
            return false;
        }
    }
}
