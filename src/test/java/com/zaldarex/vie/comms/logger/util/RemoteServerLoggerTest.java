/*
 * Sends log calls through a RemoteServerLogger set to level INFO, pointed at the loopback server,
 * and checks the LogEvent bodies it posts.
 */
package com.zaldarex.vie.comms.logger.util;

import com.zaldarex.vie.comms.LoopbackHttp;
import com.zaldarex.vie.comms.logger.Logger.LogEvent;
import com.zaldarex.vie.comms.util.PlainThreadFactory;
import org.junit.Test;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class RemoteServerLoggerTest {

    @Test
    public void postsEachLoggableEventAsALogEvent() throws Exception {
        try (LoopbackHttp server = new LoopbackHttp(r -> new LoopbackHttp.Reply(200, new byte[0]))) {
            RemoteServerLogger logger = new RemoteServerLogger(new PlainThreadFactory(), LogEvent.Level.INFO,
                    LogEvent.SourceType.TCP_PROXY, "host1", new URI(server.url()));
            // This call is below the INFO level and is expected not to be posted, so the two
            // awaited posts are the warning and the null-message info, in that order.
            logger.debug("below the level");
            logger.warn("disk full", Collections.singletonMap("k", "v"));
            logger.info(null);
            // Waits up to 5 s; if fewer than two posts arrive, the gets below fail with an index
            // error.
            List<LoopbackHttp.Request> posts = server.await(r -> true, 2, 5000);
            logger.stop();

            assertEquals("/rest/container/log/", posts.get(0).path);
            LogEvent event = LogEvent.parseFrom(posts.get(0).body);
            assertEquals(LogEvent.Level.WARN, event.getLevel());
            assertEquals("disk full", event.getMessage());
            assertEquals(LogEvent.SourceType.TCP_PROXY, event.getSourceType());
            assertEquals("host1", event.getSourceHost());
            // The single map entry is expected as the first context key and value.
            assertEquals("k", event.getContext(0).getKey());
            assertEquals("v", event.getContext(0).getValue());
            // A null message is sent as an empty one, not thrown in the caller's thread.
            assertEquals("", LogEvent.parseFrom(posts.get(1).body).getMessage());
        }
    }
}
