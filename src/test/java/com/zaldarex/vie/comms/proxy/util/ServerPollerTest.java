/*
 * Tests ServerPoller against the loopback HTTP server, using factory to write a temporary
 * registration.xml that points at the server and to build a TCP registration factory from it. The
 * first test answers a registration with the posted registration plus the id p1, and serves
 * configurations whose last-updated value runs 1000, 1000, 2000. It then checks that each new
 * value is handed on exactly once. The second test checks that suspending a rule sends a DELETE
 * and turns the reply status into the result.
 */
package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.LoopbackHttp;
import com.zaldarex.vie.comms.LoopbackHttp.Reply;
import com.zaldarex.vie.comms.logger.Logger;
import com.zaldarex.vie.comms.proxy.Proxy;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServerPollerTest {

    private static final byte[] EMPTY = new byte[0];

    /** A registration factory as a proxy makes one, from a registration.xml naming the loopback server. */
    private static ProxyRegistrationFactory factory(LoopbackHttp server) throws Exception {
        File xml = File.createTempFile("registration", ".xml");
        // deleteOnExit removes the file only when the JVM ends, so it stays readable for the whole
        // test.
        xml.deleteOnExit();
        Files.writeString(xml.toPath(), "<registration><server base-url=\"" + server.url() + "\"/></registration>");
        ProxyRegistrationFactory factory = new ProxyRegistrationFactory(xml.toURI().toString()) {
            @Override
            protected Logger.LogEvent.SourceType getSourceType() {
                return Logger.LogEvent.SourceType.TCP_PROXY;
            }

            @Override
            protected Proxy.Registration.Builder createSpecificRegistration() {
                return Proxy.Registration.newBuilder().setType(Proxy.ProxyType.TCP);
            }
        };
        factory.init();
        return factory;
    }

    @Test
    public void registersThenHandsEachNewerConfigurationOnce() throws Exception {
        long[] lastUpdated = { 1000, 1000, 2000 };
        AtomicInteger configPolls = new AtomicInteger();
        try (LoopbackHttp server = new LoopbackHttp(r -> {
            if (r.path.equals("/rest/proxy/register")) {
                // Echoes the posted registration back with the id p1, which is the id the config
                // path below expects.
                return new Reply(200, Proxy.Registration.parseFrom(r.body).toBuilder().setId("p1").build().toByteArray());
            }
            if (r.path.equals("/rest/proxy/config/p1")) {
                // Math.min holds the index at the last entry, so polls 0, 1, 2 and 3 give 1000,
                // 1000, 2000 and 2000.
                int poll = Math.min(configPolls.getAndIncrement(), lastUpdated.length - 1);
                return new Reply(200, Proxy.Configuration.newBuilder().setLastUpdated(lastUpdated[poll]).build().toByteArray());
            }
            return new Reply(200, EMPTY);
        })) {
            List<Long> handed = new CopyOnWriteArrayList<>();
            List<String> ids = new CopyOnWriteArrayList<>();
            ServerPoller poller = new ServerPoller(factory(server), c -> handed.add(c.getLastUpdated()), null);
            poller.addRegistrationCallback(details -> ids.add(details.getUUID()));
            poller.start();
            try {
                // Polls come every 5 s: the second (same last_updated) must not be handed on, the third must.
                for (int i = 0; i < 300 && handed.size() < 2; i++) {
                    // Up to 300 waits of 50 ms, about 15 s in all, which leaves room for the third
                    // poll.
                    Thread.sleep(50);
                }
            } finally {
                poller.stop();
            }
            // A timeout of 0 is enough here, because a configuration can only be handed on after a
            // registration reply has supplied p1.
            Proxy.Registration posted = Proxy.Registration.parseFrom(
                    server.await(r -> r.path.equals("/rest/proxy/register"), 1, 0).get(0).body);
            assertEquals(Proxy.ProxyType.TCP, posted.getType());
            assertEquals(Collections.singletonList("p1"), ids);
            assertEquals(Arrays.asList(1000L, 2000L), handed);
        }
    }

    @Test
    public void suspendRuleDeletesTheRuleAndReportsARefusal() throws Exception {
        // Any path ending in /gone gets a 404 and every other path gets a 200, each with an empty
        // body.
        try (LoopbackHttp server = new LoopbackHttp(r -> new Reply(r.path.endsWith("/gone") ? 404 : 200, EMPTY))) {
            ServerPoller poller = new ServerPoller(factory(server), c -> { }, null);
            assertTrue(poller.suspendRule("r1"));
            assertFalse(poller.suspendRule("gone"));
            // With a timeout of 0, both DELETEs must already have reached the server.
            List<LoopbackHttp.Request> deletes = server.await(r -> r.method.equals("DELETE"), 2, 0);
            assertEquals("/rest/proxy/rulebase/r1", deletes.get(0).path);
            assertEquals(2, deletes.size());
        }
    }
}
