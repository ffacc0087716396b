// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core;

import com.brideto.membrane.core.config.ProxyHostFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A router's outbound settings (onward proxy, TLS identity and protocol, read limits), and the
 * opening of outbound connections as they say.
 */
public class Configuration {
    private volatile boolean useProxy;
    private volatile String proxyHost;
    private volatile String proxyPort;
    private volatile boolean useProxyAuthentification;
    private volatile String proxyAuthentificationUsername;
    private volatile String proxyAuthentificationPassword;
    private volatile ProxyHostFilter proxyHostFilter;
    private volatile String keyStoreLocation;
    private volatile String keyStorePassword;
    private volatile String sslProtocol;
    volatile ReadControllerFactory readControllerFactory;

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setUseProxyAuthentification(boolean useProxyAuthentification) {
        this.useProxyAuthentification = useProxyAuthentification;
    }

    public void setProxyAuthentificationUsername(String username) {
        this.proxyAuthentificationUsername = username;
    }

    public void setProxyAuthentificationPassword(String password) {
        this.proxyAuthentificationPassword = password;
    }

    /**
     * Hosts the onward proxy applies to ("a|*.b|~c"); null applies it to every host.
     */
    public void setProxyHostFilter(String hostFilter) throws ProxyConfigurationException {
        this.proxyHostFilter = hostFilter == null ? null : new ProxyHostFilter(hostFilter);
    }

    /** URL of the key store (JKS) that gives the client identity for outbound TLS. */
    public void setKeyStoreLocation(String keyStoreLocation) {
        this.keyStoreLocation = keyStoreLocation;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /** SSLContext protocol for outbound TLS; null means "TLS". */
    public void setSSLProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    /** Asked for a controller for each chunked body read; null (the default) reads without limit. */
    public void setReadControllerFactory(ReadControllerFactory readControllerFactory) {
        this.readControllerFactory = readControllerFactory;
    }

    boolean proxies(String host) {
        ProxyHostFilter filter = proxyHostFilter;
        return useProxy && (filter == null || filter.matches(host));
    }

    /** The Proxy-Authorization header line for the onward proxy, or null without authentication. */
    String proxyAuthorization() {
        if (!useProxyAuthentification) {
            return null;
        }
        String password = proxyAuthentificationPassword == null ? "" : proxyAuthentificationPassword;
        String credentials = proxyAuthentificationUsername + ":" + password;
        return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Connects to host:port, or to the onward proxy when viaProxy; with tunnel, the onward proxy is
     * asked to CONNECT to host:port first.
     */
    Socket connect(String host, int port, boolean viaProxy, boolean tunnel) throws IOException {
        if (!viaProxy) {
            return new Socket(host, port);
        }
        Socket socket = new Socket(proxyHost, Integer.parseInt(proxyPort.trim()));
        if (tunnel) {
            String authority = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
            String authorization = proxyAuthorization();
            socket.getOutputStream().write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n"
                    + (authorization == null ? "" : authorization + "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Read unbuffered, so that no byte of the tunnel is taken with the answer.
            String status = HttpCodec.readLine(socket.getInputStream());
            HttpCodec.readHeader(socket.getInputStream());
            if (status == null || !status.matches("HTTP/\\S+ 2\\d\\d.*")) {
                socket.close();
                throw new IOException("Onward proxy refused CONNECT to " + authority + ": " + status);
            }
        }
        return socket;
    }

    /**
     * Starts TLS over the socket with the configured protocol and key store; the platform's trust
     * store decides which servers are trusted.
     */
    Socket startTLS(Socket socket, String host, int port) throws IOException, GeneralSecurityException {
        KeyManager[] keyManagers = null;
        if (keyStoreLocation != null) {
            char[] password = keyStorePassword == null ? null : keyStorePassword.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new URL(keyStoreLocation).openStream()) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            keyManagers = keyManagerFactory.getKeyManagers();
        }
        SSLContext context = SSLContext.getInstance(sslProtocol == null ? "TLS" : sslProtocol);
        context.init(keyManagers, null, null);
        SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
        sslSocket.startHandshake();
        return sslSocket;
    }
}
