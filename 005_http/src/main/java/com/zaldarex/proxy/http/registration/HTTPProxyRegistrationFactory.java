package com.zaldarex.proxy.http.registration;

import com.zaldarex.proxy.ProxyException;
import com.zaldarex.vie.comms.logger.Logger;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.util.ProxyRegistrationFactory;

import java.net.URL;

/**
 * Provides access to the proxy configuration from registration.xml.
 */
public class HTTPProxyRegistrationFactory extends ProxyRegistrationFactory {
	// The name of the configuration file.
	private static final String REGISTRATION_XML = "registration.xml";
	
	// Property names within registration.xml.
	private static final String PORT_ATTRIBUTE = "port";
	private static final String BIND_ADDRESS_ATTRIBUTE = "bind-address";
	private static final String PORT_DEFAULT = "3128";
	private static final String HTTPS_PORT_DEFAULT = "3129";
	private static final String KEYSTORE_FILE_ATTRIBUTE = "keyStoreFile";
	private static final String KEYSTORE_TYPE_ATTRIBUTE = "keyStoreType";
	private static final String KEYSTORE_ALIAS_ATTRIBUTE = "keyStoreAlias";
	private static final String KEYSTORE_PASSWORD_ATTRIBUTE = "keyStorePassword";
	private static final String CERTIFICATE_SIGN_ALGORITHM = "signingAlgorithm";
	
	public HTTPProxyRegistrationFactory() {
		// registration.xml is loaded from the classpath root. If it cannot be found, getResource
		// returns null and toString throws at construction.
		super(HTTPProxyRegistrationFactory.class.getResource("/" + REGISTRATION_XML).toString());
	}

	/**
	 * Retrieves and parses the port field from the configuration file.
	 * 
	 * @return The port to listen on.
	 * 
	 * @throws ProxyException 	If port is found not to be a valid number.
	 */
	public int getPort() throws ProxyException {
		int port = 0;
		
		try {
			// A missing port attribute falls back to 3128. A non-numeric value becomes a
			// ProxyException, and the value is read again for the message.
			port = Integer.parseInt(getProxyAttribute(PORT_ATTRIBUTE, PORT_DEFAULT));
		} catch ( NumberFormatException nfe ) {
			throw new ProxyException("The value '" + getProxyAttribute(PORT_ATTRIBUTE, PORT_DEFAULT) + "' provided for port in the configuration file cannot be used, this must be a valid port number.");
		}
		
		return port;
	}
	
	/**
	 * Retrieves and parses the bind-address field from the configuration file.
	 * 
	 * @return The bind name or address or null if not set.
	 */
	public String getBindAddress() {
		return getProxyAttribute(BIND_ADDRESS_ATTRIBUTE);
	}

	/**
	 * Retrieves and parses the secure port field from the configuration file.
	 * 
	 * @return The port to listen on.
	 * 
	 * @throws ProxyException 	If port is found not to be a valid number.
	 */
	public int getSecurePort() throws ProxyException {
		int port = 0;
		
		try {
			// The secure port defaults to 3129, so HTTP and HTTPS differ when neither port is
			// configured.
			port = Integer.parseInt(getSecureProxyAttribute(PORT_ATTRIBUTE, HTTPS_PORT_DEFAULT));
		} catch ( NumberFormatException nfe ) {
			throw new ProxyException("The value '" + getSecureProxyAttribute(PORT_ATTRIBUTE, HTTPS_PORT_DEFAULT) + "' provided for port in the configuration file cannot be used, this must be a valid port number.");
		}
		
		return port;
	}
	
	/**
	 * Retrieves and parses the bind-address field from the configuration file.
	 * 
	 * @return The bind name or address or null if not set.
	 */
	public String getSecureBindAddress() {
		return getSecureProxyAttribute(BIND_ADDRESS_ATTRIBUTE);
	}

	/**
	 * Retrieves and parses the certificate store location field from the configuration file.
	 * 
	 * @return The value or null if not set.
	 */
	public URL getKeyStoreURL() {
		// The keystore file is resolved as a classpath resource from the root. An unknown name
		// gives a null URL, and an unset attribute is looked up as the string "/null".
		return HTTPProxyRegistrationFactory.class.getResource("/" + getSecureProxyAttribute(KEYSTORE_FILE_ATTRIBUTE));
	}
	
	/**
	 * Retrieves and parses the certificate store type field from the configuration file.
	 * 
	 * @return The value or null if not set.
	 */
	public String getKeyStoreType() {
		return getSecureProxyAttribute(KEYSTORE_TYPE_ATTRIBUTE);
	}
	
	/**
	 * Retrieves and parses the certificate store alias field from the configuration file.
	 * 
	 * @return The value or null if not set.
	 */
	public String getKeyStoreAlias() {
		return getSecureProxyAttribute(KEYSTORE_ALIAS_ATTRIBUTE);
	}
	
	/**
	 * Retrieves and parses the certificate store password field from the configuration file.
	 * 
	 * @return The value or null if not set.
	 */
	public String getKeyStorePassword() {
		return getSecureProxyAttribute(KEYSTORE_PASSWORD_ATTRIBUTE);
	}
	
	/**
	 * Retrieves and parses the certificate signing algorithm field from the configuration file.
	 * 
	 * @return The value or null if not set.
	 */
	public String getSigningAlgorithm() {
		return getSecureProxyAttribute(CERTIFICATE_SIGN_ALGORITHM);
	}

	/* (non-Javadoc)
	 * @see com.zaldarex.vie.comms.proxy.util.ProxyRegistrationFactory#getSourceType()
	 */
	@Override
	protected Logger.LogEvent.SourceType getSourceType() {
		return Logger.LogEvent.SourceType.HTTP_PROXY;
	}
	
	/* (non-Javadoc)
	 * @see com.zaldarex.vie.comms.proxy.util.ProxyRegistrationFactory#createSpecificRegistration()
	 */
	@Override
	protected Proxy.Registration.Builder createSpecificRegistration() {
		Proxy.HTTPRegistration.Builder http = Proxy.HTTPRegistration.newBuilder();
		// The registration carries the raw port string, so an invalid port is sent as it is and
		// not checked as getPort() does.
		http.setProxyPort(getProxyAttribute(PORT_ATTRIBUTE, PORT_DEFAULT));
		
		String bindAddress = getBindAddress();
		// The bind address is set only when present, leaving the builder field unset otherwise.
		if ( bindAddress != null ) {
			http.setProxyBindAddress(bindAddress);
		}
		
		Proxy.Registration.Builder builder = Proxy.Registration.newBuilder();
		builder.setType(Proxy.ProxyType.HTTP);
		builder.setHttpRegistration(http);
		return builder;
	}
}
