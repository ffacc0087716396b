package com.hcl.products.test.it.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;

/**
 * A CertificateCreator is responsible for creating new certificates for the internal https proxy.
 * 
 */
public interface CertificateCreator {

	/**
	 * Initializes the CertificateCreator.
	 * 
	 * @param url the url of the service to be proxied
	 * @throws IOException thrown by the implementation if an error occurs.
	 */
	public void init(URL url) throws IOException ;
	
	/**
	 * Creates a list of certificates
	 * 
	 * @param inStream the input stream containing the certificate that the proxy receives 
	 * @return a list of certificates starting with a new certificate to return to the client.
	 */
	public X509Certificate[] createCertificate(InputStream inStream) throws IOException;
}
