/*
 * Builds the TCP proxy's registration from the XML configuration document that the inherited HTTP
 * factory loads. Routes come from the forward elements. The name and the initial observation level
 * come from the identifier and statistics elements, and fall back to the inherited values when
 * those are absent. getForwardings parses the document once and caches the list. The same pass
 * publishes the ims-exit reply framing into a static map, so getIMSExitLengths only succeeds after
 * getForwardings has run on a non-null document, for example through createSpecificRegistration.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.http.registration.HTTPProxyRegistrationFactory;
import com.zaldarex.proxy.tcp.Forwarding;
import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.util.ProxyRegistrationException;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TCPProxyRegistrationFactoryImpl extends HTTPProxyRegistrationFactory {
	
	private final static Logger log = LoggerFactory.getLogger(TCPProxyRegistrationFactoryImpl.class.getName());
	
	private static final String FORWARD_ELEMENT = "forward";
	private static final String BIND_ATTRIBUTE = "bind";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String DESTINATION_ATTRIBUTE = "destination";
	private static final String DISCONNECT_MODE_ATTRIBUTE = "disconnect-mode";
	private static final String IMS_EXIT_ELEMENT = "ims-exit";
	private static final String IRM_ID_ATTRIBUTE = "irm-id";
	private static final String LENGTH_BYTES_ATTRIBUTE = "length-bytes";
	
	private static final String TCP_NAME_ATTRIBUTE = "tcp-name";
	private static final String TCP_INITIAL_STATE_ATTRIBUTE = "tcp-initial-state";
	
	/**
	 * Local port given to forwards of type "https"; zero or below means there is none, so such
	 * forwards are dropped with a warning.
	 */
	private final int httpsProxyPlainCommsPort;
	/**
	 * Cache filled by the first getForwardings call and then returned on every later call, so
	 * configuration changes are not picked up.
	 */
	private List<Forwarding> startingForwardings = null;
	/**
	 * IRM-ID => number of length bytes of the exit's replies, read with the forwards of the last configuration read.
	 */
	private static volatile HashMap<String, Integer> imsExitLengths = null;

	public TCPProxyRegistrationFactoryImpl(final String configLocation, final int httpsProxyPlainCommsPort) {
		super(configLocation);
		this.httpsProxyPlainCommsPort = httpsProxyPlainCommsPort;
	}
	
	@Override
	protected com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType getSourceType() {
		return com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType.TCP_PROXY;
	}

	@Override
	protected Proxy.Registration.Builder createSpecificRegistration() {
		final Proxy.TCPRegistration.Builder tcpProxyRegistration = Proxy.TCPRegistration.newBuilder();
		// Building the registration calls getForwardings, which also fills the static ims-exit map
		// as a side effect.
		tcpProxyRegistration.addAllRoutes(getRoutesFromForwardings(getForwardings()));
		final Proxy.Registration.Builder registrationBuilder = Proxy.Registration.newBuilder();
		registrationBuilder.setType(Proxy.ProxyType.TCP);
		registrationBuilder.setTcpRegistration(tcpProxyRegistration);
		return registrationBuilder;
	}

	/**
	 * This overrides HTTPProxyRegistrationFactory to read a "TCP name" from the TCP config file if available.
     * In case not found, "super" is called to fall back to the inherited name.
	 * @return the name of the TCP testing project from the TCP config file
	 */
	@Override
	public String getName() {
		Document document = getConfigurationDocument();
		if (document!=null) {

			Element root = document.getDocumentElement();
			NodeList nl = root.getElementsByTagName("server");
			
			nl = root.getElementsByTagName("identifier");
			// getElementsByTagName searches all descendants, so only the first identifier element
			// anywhere in the document counts. A missing or empty tcp-name falls through to the
			// inherited name.
			if (nl.getLength()>0) {
				Element identifier = (Element) nl.item(0);
				String tcpName = identifier.getAttribute(TCP_NAME_ATTRIBUTE);
				if (isSet(tcpName)) {
					return tcpName;
				}
			}
		}
		return super.getName();
	}

	/**
	 * This overrides HTTPProxyRegistrationFactory to read TCP statistics on/off 
	 * from the TCP config file if available.
     * In case not switched on, "super" is called.
	 * @return the initial observation level
	 */
	@Override
	public int getInitialObservationLevel() {
		Document document = getConfigurationDocument();
		if (document!=null) {

			Element root = document.getDocumentElement();
			NodeList nl = root.getElementsByTagName("server");
			
			nl = root.getElementsByTagName("statistics");
			if (nl.getLength()>0) {
				Element statistics = (Element) nl.item(0);
				
				String tcpInitialState = statistics.getAttribute(TCP_INITIAL_STATE_ATTRIBUTE);
				// Only "on", in any case, switches statistics on; "off", another value or a
				// missing attribute defers to the inherited level.
				if ("on".equalsIgnoreCase(tcpInitialState)) {
					return ObservationRecorder.LEVEL_STATISTICS;
				}
			}
		}
		return super.getInitialObservationLevel();
	}

	/**
	 * @return list of defined routes
	 */
	private Iterable<? extends Proxy.Route> getRoutesFromForwardings(List<Forwarding> forwardings) {
		List<Proxy.Route> routes = new ArrayList<Proxy.Route>();
		// Produces one route per forwarding, in list order, from its bind address to its
		// destination address.
		for (Forwarding forwarding : forwardings) {
			routes.add(Proxy.Route.newBuilder()
					  .setSource(Proxy.Address.newBuilder()
							  				  .setHost(forwarding.getBindAddress().getHostName())
							  				  .setPort(forwarding.getBindAddress().getPort())
							  				  .build())
					  .setDestination(Proxy.Address.newBuilder()
							  				  	   .setHost(forwarding.getDestinationAddress().getHostName())
							  				  	   .setPort(forwarding.getDestinationAddress().getPort())
							  				  	   .build())
					  .build());
		}
		return routes;
	}

	/**
	 * @return the list of forwardings from the TCP config file
	 */
	public List<Forwarding> getForwardings() {
		if (startingForwardings==null) {
			// The list is assigned before parsing, so a null document caches an empty list for
			// good and leaves imsExitLengths null.
			startingForwardings = new ArrayList<Forwarding>();
			Document document = getConfigurationDocument();
			if (document!=null) {
				Element documentElement = document.getDocumentElement();
				NodeList nl = documentElement.getElementsByTagName(FORWARD_ELEMENT);
				for (int i=0; i<nl.getLength(); i++) {
					Element forward = (Element) nl.item(i);
					String bind = forward.getAttribute(BIND_ATTRIBUTE);
					String dest = forward.getAttribute(DESTINATION_ATTRIBUTE);

					// An empty or absent type means "tcp"; an absent disconnect-mode stays null.
					String type = getAttribute(forward, TYPE_ATTRIBUTE, "tcp");
					String disconnectMode = getAttribute(forward, DISCONNECT_MODE_ATTRIBUTE, null);
					try {
						// HTTP forwards point at this host's HTTP proxy port rather than at dest.
						// For example, type="HTTP" with a proxy port of "8080" gives
						// Forwarding(bind, host, 8080, "http", dest, mode). A non-numeric port
						// makes parseInt throw into the catch below.
						if (type.equalsIgnoreCase("http")) {
							String httpProxyPort = getProxyAttribute("port");
							if (isSet(httpProxyPort)) {
								startingForwardings.add(new Forwarding(bind, getHost(), Integer.parseInt(httpProxyPort), "http", dest, disconnectMode));
							} else {
								log.log(Level.WARNING, "Failed to create HTTP forwarding rule as HTTP proxy port not found");								
							}
						} else if (type.equalsIgnoreCase("https")) {
							if (httpsProxyPlainCommsPort>0) {
								startingForwardings.add(new Forwarding(bind, getHost(), httpsProxyPlainCommsPort, "https", dest, disconnectMode));
							} else {
								log.log(Level.WARNING, "Failed to create HTTPS forwarding rule as HTTPS proxy plain comms port not found");								
							}
						} else {
							// Any other type, such as "mqtt", is passed through as written, with
							// bind going straight to dest.
							startingForwardings.add(new Forwarding(bind, dest, type, null, disconnectMode));
						}
					} catch (Exception e) {
						// don't let one bad entry ruin the whole lot
						log.log(Level.WARNING, e.getMessage());
					}
				}
				// The map is built locally and published with a single volatile write, so a reader
				// sees either the old map or the complete new one.
				HashMap<String, Integer> exitLengths = new HashMap<String, Integer>();
				nl = documentElement.getElementsByTagName(IMS_EXIT_ELEMENT);
				for (int i=0; i<nl.getLength(); i++) {
					Element exit = (Element) nl.item(i);
					String irmId = exit.getAttribute(IRM_ID_ATTRIBUTE);
					String lengthBytes = exit.getAttribute(LENGTH_BYTES_ATTRIBUTE);
					// Only the exact strings "2" and "4" are accepted, so "04" or " 4" is
					// rejected. A repeated irm-id keeps the last value.
					if (isSet(irmId) && ("2".equals(lengthBytes) || "4".equals(lengthBytes))) {
						exitLengths.put(irmId, Integer.valueOf(lengthBytes));
					} else {
						log.log(Level.WARNING, "Ignored ims-exit irm-id=\"" + irmId + "\" length-bytes=\"" + lengthBytes + "\": length-bytes must be 2 or 4");
					}
				}
				imsExitLengths = exitLengths;
			}
		}
		return startingForwardings;
	}

	/**
	 * @return for each IMS Connect exit listed in the configuration (ims-exit elements), its IRM-ID mapped to the
	 *         number of length bytes (2 or 4) its replies are framed with
	 * @throws ProxyRegistrationException
	 *             if no configuration has been read for forwards yet
	 */
	public static HashMap<String, Integer> getIMSExitLengths() throws ProxyRegistrationException {
		// Reads the volatile field once, so the null check and the copy use the same map.
		HashMap<String, Integer> exitLengths = imsExitLengths;
		if (exitLengths == null) {
			throw new ProxyRegistrationException("No TCP proxy configuration has been read for the IMS exits");
		}
		// Returns a copy, so callers cannot change the shared map.
		return new HashMap<String, Integer>(exitLengths);
	}

	private String getAttribute(Element element, String name, String defaultValue) {
		String value = element.getAttribute(name);
		// Per DOM, getAttribute returns "" for a missing attribute, so missing and empty both give
		// the default.
		return isSet(value)?value:defaultValue;
	}

	private boolean isSet(String value) {
		return value!=null && !value.isEmpty();
	}

}
