/*
 * Adapts a Membrane Exchange's request to the RequestProxy view used by the matchers. The method,
 * source host and receive time are read directly from the exchange. The destination host, port,
 * path and query are filled lazily by parseURI the first time any of them is null. Body helpers
 * build on the byte content cached by the parent class: a StAX seek for text or element names, and
 * a DOM parse cached in xml.
 */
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
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MembraneRequestProxy extends MembraneMessageProxy implements RequestProxy {
	private static final Logger logger = LoggerFactory.getLogger(MembraneRequestProxy.class);
	private final Exchange exchange;
	/**
	 * These four fields are null until parseURI runs. A null value causes the getter to call
	 * parseURI again, so fields that parsing leaves null are parsed afresh on each request for
	 * them.
	 */
	private String destinationHost;
	private Integer destinationPort;
	private String destinationPath;
	private String destinationQuery;
	private final String destinationScheme;
	private Document xml;
	
	public MembraneRequestProxy(Exchange exchange, String destinationScheme) {
		this.exchange = exchange;
		this.destinationScheme = destinationScheme;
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

	@Override
	public String getURI() {
		String path = getDestinationPath();
		String query = getDestinationQuery();
		// re-encode the decoded path and query
        try {
			// The multi-argument URI constructor quotes illegal characters. For example, the path
			// "/a b" with the query "x=1" becomes "/a%20b?x=1". If the constructor fails, the
			// decoded values are used as they are.
			URI u = new URI("http", "localhost", path, query, null);
			path = u.getRawPath();
			query = u.getRawQuery();
		} catch (URISyntaxException e) {
			// nothing to do
		}
		if (query != null && query.length() > 0) {
			path = path + "?" + query;
		}
		return path;
	}
	
	@Override
	public String getDestinationHost() {
		if (destinationHost == null) {
			parseURI();
		}
		return destinationHost;
	}
	
	@Override
	public Integer getDestinationPort() {
		if (destinationPort == null) {
			parseURI();
		}
		return destinationPort;
	}
	
	@Override
	public String getDestinationPath() {
		if (destinationPath == null) {
			parseURI();
		}
		return destinationPath;
	}
	
	private String getDestinationQuery() {
		// A request without a query, or a CONNECT request, leaves this null, so every call runs
		// parseURI again.
		if (destinationQuery == null) {
			parseURI();
		}
		return destinationQuery;
	}
		
	@Override
	public String getTextAtPath(String... path) {
		// This returns the text of the element reached by seeking the given path. It returns null
		// when the path is absent or the XML cannot be read. Both readers are closed in finally.
		InputStream in = new ByteArrayInputStream(getContent());
		StaxReader staxReader = null;
		String text = null;
		try {
			staxReader = new StaxReader(in, getContentCharset());
			if (staxReader.seek(path)) {
				text = staxReader.getElementText();
			}
		} catch (XMLStreamException e) {
	    logger.log(Level.WARNING, "Failed to extract text at path: %s from body: %s", path, e.getMessage());
		} finally {
			if (staxReader != null) {
				staxReader.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
			    logger.log(Level.WARNING, "Failed to close request body input stream: %s", e.getMessage());
				}
			}
		}
		return text;
	}

	@Override
	public String getElementAtPath(String... path) {
		// This works like getTextAtPath, but it returns the element name reported by
		// nextElementName after the seek, not the element's text.
		InputStream in = new ByteArrayInputStream(getContent());
		StaxReader staxReader = null;
		String text = null;
		try {
			staxReader = new StaxReader(in, this.getContentCharset());
			if (staxReader.seek(path)) {
				text = staxReader.nextElementName();
			}
		} catch (XMLStreamException e) {
	    logger.log(Level.WARNING, "Failed to extract element at path: %s from body: %s", path, e.getMessage());
		} finally {
			if (staxReader != null) {
				staxReader.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
			    logger.log(Level.WARNING, "Failed to close request body input stream: %s", e.getMessage());
				}
			}
		}
		return text;
	}
	
	@Override
	public Document getDocument() {
		// A body that fails to parse leaves xml null, so later calls try to parse it again and
		// still return null.
		if (xml == null) {
	    	try {
				xml = Utils.getDocument(getContent());
			} catch (SAXException e) {
				//ignore non-xml, document will remain null
			} catch (IOException e) {
				//ignore non-xml, document will remain null
			} catch (ParserConfigurationException e) {
				//ignore non-xml, document will remain null
			}
	    }
		return xml;
	}
	
	private void parseURI() {
		Request request = exchange.getRequest(); 
		// A CONNECT request carries host:port instead of a full URI, so only the host and port are
		// set. The path and query stay null.
		if (request!=null&&request.isCONNECTRequest()) {
			String uri = request.getUri();
			// If the request line has no usable URI, the exchange's original request URI is used
			// instead.
			if (uri==null||uri.trim().isEmpty()||"N/A".equals(uri)) {
				uri = exchange.getOriginalRequestUri();
			}
			if (!parseEndpoint(uri)) {
				logger.log(Level.WARNING, "Unable to extract destination from CONNECT request: %s", uri);
			}
		} else {
			try {
				// ProxyUtils.encodePipes runs before java.net.URI parses the string, and
				// unencodePipes is applied to the decoded query afterwards.
				URI requestURI = new URI(ProxyUtils.encodePipes(exchange.getOriginalRequestUri()));
				destinationHost = requestURI.getHost();
				// A URI in origin form, such as "/path", has no host, so the Host header supplies
				// the host and possibly the port.
				if (destinationHost==null) {
	 				String host = getMessage().getHeader().getHost();
	 				if (!parseEndpoint(host)) {
	 	 				logger.log(Level.WARNING, "Unable to extract destination from Host header: %s", host);
	 				}
				}
				// A port already taken from the Host header is kept. Otherwise the URI port is
				// used, and -1 falls back to 443 for an https scheme and to 80 for anything else.
				if (destinationPort==null||destinationPort<=0) {
					destinationPort = requestURI.getPort();
					if (destinationPort==-1) {
						if ("https".equalsIgnoreCase(destinationScheme)) {
							destinationPort = 443;
						} else {
							destinationPort = 80;
						}
					}
				}
				destinationPath = requestURI.getPath();
				destinationQuery = ProxyUtils.unencodePipes(requestURI.getQuery());
			} catch (URISyntaxException e) {
				destinationHost = "";
				destinationPort = -1;			
				destinationPath = "";
				destinationQuery = "";
				logger.log(Level.WARNING, "Failed to parse request URI: %s", e.getMessage());
			}
		}
	}
  private boolean parseEndpoint(String endpoint) {
		try {
			URI uri = new URI("http://"+endpoint);
			destinationHost = uri.getHost()==null?"":uri.getHost();
			destinationPort = uri.getPort();
			return true;
		} catch (URISyntaxException e) {
			destinationHost = "";
			destinationPort = -1;
			return false;
		}
  }
}
