package com.zaldarex.proxy.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.util.IPAddress;

/**
 * Makes server sockets that present a certificate forged for one host (its CN and its subject
 * alternative name), signed by the configured CA, so a client trusting that CA accepts them.
 */
class MITMSSLSocketFactory {
    private static final String ALIAS = "alias";
    /**
     * The key store exists only in memory. The same password must be given to setKeyEntry and
     * kmf.init.
     */
    private static final char[] PASSWORD = "secret".toCharArray();
    private static final int BACKLOG = 50;

    private final X509Certificate forgedCert;
    private final SSLContext serverContext;

    MITMSSLSocketFactory(CertificateSupport cs, String cn) throws GeneralSecurityException, IOException {
        // This is the JVM-wide default key manager algorithm, with SunX509 as the fallback when it
        // is unset.
        String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if (algorithm == null) {
            algorithm = "SunX509";
        }

        // Modern clients check the host against the alternative names only, not the CN.
        String host = cn.startsWith("[") && cn.endsWith("]") ? cn.substring(1, cn.length() - 1) : cn;
        List<String> name = Collections.singletonList(host);
        // Example: "[::1]" becomes "::1", an IP literal, so it goes into the IP list. Exactly one
        // of the two lists passed below is non-null.
        boolean isIP = IPAddress.isValid(host);
        forgedCert = cs.forgeCert(cn, isIP ? null : name, isIP ? name : null);

        KeyStore ks = KeyStore.getInstance("jks");
        ks.load(null, null);
        // The chain presented to clients is the forged certificate followed by the CA certificate.
        ks.setKeyEntry(ALIAS, cs.getKey(), PASSWORD, new Certificate[] {forgedCert, cs.getCert()});

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        kmf.init(ks, PASSWORD);
        serverContext = SSLContext.getInstance(cs.getSSLProtocol());
        // Null trust managers and random source take the platform defaults. A server needs only
        // the key side.
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    /**
     * @return false once the forged certificate has expired (it has the CA's validity).
     */
    boolean isValid() {
        try {
            forgedCert.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /**
     * @param bindAddr address to listen on, null or empty for all addresses
     * @param port port to listen on, 0 for an ephemeral one
     * @param soTimeout accept timeout in milliseconds, 0 for none
     */
    ServerSocket createServerSocket(String bindAddr, int port, int soTimeout) throws IOException {
        InetAddress bindInetAddress = bindAddr == null || bindAddr.length() == 0 ? null : InetAddress.getByName(bindAddr);
        ServerSocket serverSocket = serverContext.getServerSocketFactory().createServerSocket(port, BACKLOG, bindInetAddress);
        serverSocket.setSoTimeout(soTimeout);
        return serverSocket;
    }
}
