/*
 * An X509TrustManager whose client and server checks only log, at debug level, the subject of the
 * first certificate in the chain and then return without throwing, so no chain is rejected.
 */
package com.zaldarex.proxy.tcp.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustEveryone implements X509TrustManager {

	private final static Logger log = LoggerFactory.getLogger(TrustEveryone.class.getName());
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authenticationType) {
		log.log(Level.DEBUG, "checkClientTrusted: %s", chain[0].getSubjectX500Principal());
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authenticationType) {
		log.log(Level.DEBUG, "checkServerTrusted: %s", chain[0].getSubjectX500Principal());
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns no issuer list at all rather than an empty array.
		return null;
	}

}
