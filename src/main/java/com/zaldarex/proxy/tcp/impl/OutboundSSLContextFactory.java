/*
 * Lazily builds and caches one client-side SSLContext for TLS connections the proxy opens toward
 * destinations. The keystore location, password and protocol come from the registration settings.
 * getInstance() is synchronized, so concurrent first callers build the context once and later
 * calls get the cached one. The key managers from the keystore are wrapped in a delegate that
 * forwards every call to the first manager and adds debug logging around alias, certificate-chain
 * and private-key lookups during mutual authentication.
 */
package com.zaldarex.proxy.tcp.impl;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public final class OutboundSSLContextFactory {
	private static final Logger log = LoggerFactory.getLogger(OutboundSSLContextFactory.class.getName());

    private final TCPProxyRegistrationFactoryImpl registrationSettings;
    /**
     * Null until the first getInstance() call that gets past the keystore check.
     */
    private SSLContext clientContext;

    public OutboundSSLContextFactory(TCPProxyRegistrationFactoryImpl registrationFactory) {
        this.registrationSettings = registrationFactory;
    }

    public synchronized SSLContext getInstance() {
        if (clientContext != null) {
            return clientContext;
        }
        // A missing keystore is reported as an Error, so callers that catch only Exception do not
        // intercept it.
        if (registrationSettings.getKeyStore() == null) {
            throw new Error("No SSL configuration settings available, these are obtained from the https-proxy entry");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The same password, or null when none is configured, is used both to load the store
            // and, below, to unlock its private keys.
            keyStore.load(registrationSettings.getKeyStore().openStream(), registrationSettings.getKeyStorePassword() == null ? null : registrationSettings.getKeyStorePassword().toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, registrationSettings.getKeyStorePassword() == null ? null : registrationSettings.getKeyStorePassword().toCharArray());
            // For mutual authentication, we need to set the private key and certificates here
            clientContext = SSLContext.getInstance(registrationSettings.getClientProtocol());
            // With null trust managers and a null SecureRandom, the context uses the JSSE default
            // trust store and default randomness source.
            clientContext.init(new KeyManager[] { 
            		new X509ExtendedKeyManagerDelegate(keyManagerFactory.getKeyManagers()) }, 
            			null, null);
        } catch (Exception e) {
            // Any failure while loading or initializing is rethrown as an Error, with the original
            // exception as its cause.
            throw new Error("Failed to initialize the outbound SSLContext", e);
        }

        return clientContext;
    }
    
    /**
     * Extends the abstract key manager so it can be placed in the SSLContext, while every actual
     * decision is left to the wrapped manager.
     */
    private class X509ExtendedKeyManagerDelegate extends X509ExtendedKeyManager {

		private final X509ExtendedKeyManager keyManager;

		public X509ExtendedKeyManagerDelegate(KeyManager[] keyManagers) {
			// This assumes the first manager is an X509ExtendedKeyManager; otherwise the cast
			// throws. Any further managers in the array are ignored.
			this.keyManager = (X509ExtendedKeyManager)keyManagers[0];
		}
		
		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			String clientAlias = keyManager.chooseClientAlias(keyType, issuers, socket);
			// A null alias means no key pair matches the issuers the server will accept, so no
			// client certificate is sent. The accepted issuers are logged one per line to show
			// why.
			if(clientAlias == null) {
				StringBuilder sb = new StringBuilder();
				for(Principal principal : issuers) {
					sb.append("\n   " + principal);
				}
				
				log.log(Level.DEBUG, "No private key pair found for the following certificate authorities"
						+ sb.toString());
			} else {
				log.log(Level.DEBUG, "Client alias chosen: " + clientAlias);
			}
			return clientAlias;
		}

		@Override
		public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
			// SSLEngine-based handshakes select their alias through this method, which passes
			// straight through without the logging done in chooseClientAlias.
			return keyManager.chooseEngineClientAlias(keyType, issuers, engine);
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return keyManager.chooseServerAlias(keyType, issuers, socket);
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			X509Certificate[] certs = keyManager.getCertificateChain(alias);
			// certs[0] is the end-entity certificate of the chain, so its subject identifies the
			// certificate being presented.
			if(certs == null || certs.length == 0) {
				log.log(Level.DEBUG, "No certificates found for alias '" + alias + "' when querying for certificate chain during mutual authentication.");
			} else {
				log.log(Level.DEBUG, "Presenting certificate chain " + certs[0].getSubjectDN()+ " from alias '" + alias + "' for mutual authentication.");				
			}
			return certs;
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return keyManager.getClientAliases(keyType, issuers);
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			PrivateKey key = keyManager.getPrivateKey(alias);
			if(key == null) {
				log.log(Level.DEBUG, "No key found for alias '" + alias + "' when querying for private key during mutual authentication.");				
			} else {
				log.log(Level.DEBUG, "Private key found for: " + alias);
			}
			return key;
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return keyManager.getServerAliases(keyType, issuers);
		}

    }
}
