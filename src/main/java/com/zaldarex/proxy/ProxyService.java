/*
 * Runs the proxies as a service, driven by the first argument. "start" builds and starts the
 * HTTP(S) proxy and a TCP proxy configured from registration.xml, then blocks on a one-count
 * latch. Any other argument stops both proxies held in the static fields and counts the latch
 * down, which lets the blocked start call return. Errors on either path are logged, not rethrown.
 */
package com.zaldarex.proxy;

import com.zaldarex.proxy.http.HTTPProxy;
import com.zaldarex.proxy.tcp.TCPProxy;
import com.zaldarex.proxy.tcp.impl.TCPProxyImpl;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.concurrent.CountDownLatch;

/**
 * A 'start' command will start the proxy and a 'stop' shall terminate it
 */

public class ProxyService {


    private final static Logger logger = LoggerFactory.getLogger(ProxyService.class);

    private static final String REGISTRATION_XML = "registration.xml";

    private static HTTPProxy httpProxy;

    private static TCPProxy tcpProxy;

    /**
     * One count, so a single stop releases the waiting start.
     */
    private static CountDownLatch latch = new CountDownLatch(1);

    public static void main (String[] args) {


        try {

            if (args.length > 0) {
                if ("start".equalsIgnoreCase(args[0])) {
                    httpProxy = new HTTPProxy();

                    boolean hasHTTPProxies = httpProxy.init(null, null);

                    if (hasHTTPProxies) {
                        httpProxy.start();
                    }

                    String configLocation = Main.class.getResource("/registration.xml").toString();
                    // Without a registered HTTPS proxy this passes -1 and null, because HTTPProxy
                    // sets both only when HTTPS is registered.
                    tcpProxy = new TCPProxyImpl(configLocation, httpProxy.getHttpsPlainCommsPort(), httpProxy.getCertificateSupport());
                    tcpProxy.start();
                    latch.await();
                }
                else {
                    httpProxy.stop();
                    tcpProxy.stop();
                    latch.countDown();
                }
            }
        } catch (Throwable t) {
            logger.log(Level.ERROR, t, "Error whilst running proxies as service");
        }
    }


}
