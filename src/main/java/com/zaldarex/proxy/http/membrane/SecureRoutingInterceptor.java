/*
 * Provides the TLS variant of the routing interceptor by overriding only router creation and the
 * scheme. Its router uses a proxy rule marked for outbound TLS and applies an optional keystore
 * and an SSL protocol name to the configuration. It reports "https" as its scheme, so exchange
 * proxies, observed resources and rebuilt absolute URIs use that scheme, while request and
 * response handling is inherited unchanged.
 */
package com.zaldarex.proxy.http.membrane;

import com.zaldarex.proxy.http.recording.RecordingEngine;
import com.zaldarex.proxy.http.registration.HTTPProxyRegistrationFactory;
import com.zaldarex.proxy.http.routing.RoutingEngine;
import com.zaldarex.proxy.tcp.TCPEndpoint;
import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.brideto.membrane.core.Configuration;
import com.brideto.membrane.core.HttpRouter;
import com.brideto.membrane.core.rules.ProxyRule;
import com.brideto.membrane.core.rules.ProxyRuleKey;

import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

public class SecureRoutingInterceptor extends RoutingInterceptor {
	private final URL keystoreLocation;
	private final String keystorePassword;
	private final String sslProtocol;
	
	public SecureRoutingInterceptor(RecordingEngine recorder, RoutingEngine router, ServerLogger serverLogger, URL keystoreLocation, String keystorePassword, String sslProtocol, HTTPProxyRegistrationFactory.ProxySettings proxySettings, ObservationRecorder observationRecorder, String proxyIdentifier, ExecutorService executor) {
		super(recorder, router, serverLogger, proxySettings, observationRecorder, proxyIdentifier, executor);

		this.keystoreLocation = keystoreLocation;
		this.keystorePassword = keystorePassword;
		this.sslProtocol = sslProtocol;
	}
	
	@Override
	public void createRouter(String bindAddress, int httpPort) throws IOException {
		try {
			HttpRouter router = new HttpRouter();
			// The anonymous ProxyRule subclass overrides isOutboundTLS to return true for this
			// listener's rule.
			router.getRuleManager().addRuleIfNew(new ProxyRule( new ProxyRuleKey(bindAddress, httpPort)) {
				public boolean isOutboundTLS() {
					return true;
				}
			});
			
			router.getTransport().getInterceptors().add(this);
			
			Configuration configuration = router.getConfigurationManager().getConfiguration();

			// The keystore location and password are applied together, and only when a location
			// was given. The SSL protocol is set in every case.
			if (keystoreLocation != null) {
				configuration.setKeyStoreLocation(keystoreLocation.toString());
				configuration.setKeyStorePassword(keystorePassword);
			}
			
			configuration.setSSLProtocol(sslProtocol);
			
			// Onward proxy settings are applied through the same inherited setupChainedProxy that
			// the plain HTTP listener uses.
			setupChainedProxy(configuration);
			configuration.setReadControllerFactory(readControllerFactory);
		} catch (BindException be) {
			// The message is built from the given address and port rather than from the stored
			// endpoint.
			throw new IOException("Unable to bind a server socket to " + TCPEndpoint.uriString(bindAddress, httpPort), be);
		}
		getServerLogger().debug("Started HTTPS listener on port: " + httpPort + ", onward secure connections will use " + sslProtocol);
	}	

    @Override
    public String getScheme() {
    	return "https";
    }
}
