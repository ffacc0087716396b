/*
 * Checks that the service entry point, run with "start" on its own thread, brings up a TCP forward
 * described by a registration.xml at the classpath root, and that a later "stop" call ends the
 * start thread and frees the forward's port. The registration names the LoopbackPeers control
 * server, an HTTP proxy port and one forward to an echo server tagged "echo:".
 */
package com.zaldarex.proxy;

import static com.zaldarex.proxy.tcp.LoopbackPeers.LOOPBACK;
import static com.zaldarex.proxy.tcp.LoopbackPeers.exchange;
import static com.zaldarex.proxy.tcp.LoopbackPeers.freePort;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldarex.proxy.tcp.LoopbackPeers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** ProxyService started and stopped in one JVM, as a service host runs it. */
public class ProxyServiceTest {

    @Test(timeout = 60000)
    public void startsTheProxiesAndStopReleasesThemAndReturns() throws Exception {
        // The file sits in the test classes directory, which is the classpath root, so the finally
        // block deletes it to keep it away from other tests.
        File registration = new File(new File(ProxyServiceTest.class.getResource("/").toURI()), "registration.xml");
        try (LoopbackPeers peers = new LoopbackPeers()) {
            int echo = peers.echo("echo:", null), forward = freePort();
            Files.write(registration.toPath(), String.format("<registration><server base-url='%s'/>"
                    + "<http-proxy port='%d' bind-address='127.0.0.1'/>"
                    + "<forward bind='127.0.0.1:%d' destination='127.0.0.1:%d'/></registration>",
                    peers.control.url(), freePort(), forward, echo).getBytes(UTF_8));

            Thread service = new Thread(() -> ProxyService.main(new String[] {"start"}));
            service.start();
            String answer = null;
            // Start runs on another thread, so this retries up to 100 times with 100 ms pauses,
            // about 10 s in all. Until the forward is bound, the connect or the exchange throws.
            for (int i = 0; i < 100 && answer == null; i++) {
                try (Socket client = new Socket(LOOPBACK, forward)) {
                    // 7 is the length of "echo:hi": the 5-character tag plus the 2 bytes sent.
                    answer = exchange(client, "hi", 7);
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            assertEquals("echo:hi", answer);

            ProxyService.main(new String[] {"stop"});
            service.join(10000);
            assertFalse("start returns after stop", service.isAlive());
            // This bind succeeds only if stop released the forward's port. Otherwise it throws and
            // fails the test.
            new ServerSocket(forward, 50, InetAddress.getByName(LOOPBACK)).close();
        } finally {
            registration.delete();
        }
    }
}
