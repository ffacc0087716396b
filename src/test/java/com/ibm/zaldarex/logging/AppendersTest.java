package com.ibm.zaldarex.logging;

import com.ibm.zaldarex.logging.net.protobuf.LogEventMessages;
import com.zaldarex.vie.comms.LoopbackHttp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The appenders chosen by -Dzaldarex.logappender.TYPE.NAME; they are read once per JVM, when the first logger is made
 * (surefire gives each test class its own JVM).
 */
public class AppendersTest {

    private static LoopbackHttp server;
    private static final AtomicBoolean failNextPost = new AtomicBoolean();

    @BeforeClass
    public static void configure() throws Exception {
        // Answers 500 to exactly one post after failNextPost is set; getAndSet(false) clears the
        // flag, so the resend that follows gets 200.
        server = new LoopbackHttp(r -> new LoopbackHttp.Reply(failNextPost.getAndSet(false) ? 500 : 200, new byte[0]));
        // These must be set before the first logger is made, because the appenders are read only
        // then.
        System.setProperty("zaldarex.logappender.console.screen", "layout:STANDARD");
        System.setProperty("zaldarex.logappender.net.server", "level:WARNING");
        System.setProperty("zaldarex.logappender.jul.jdk", "level:ACTIVITY");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void consolePrintsAnEventAndNetPostsItOnceRegistered() throws Exception {
        Logger logger = LoggerFactory.getLogger("appenders.test");
        // What the registration callback does: the NET appender (url auto) posts to the control server.
        LoggerFactory.setUUID("proxy-1");
        // Logging starts only after both the UUID and the URL are set, so the first event already
        // carries "proxy-1" and the NET appender has a target.
        LoggerFactory.setRTCPUrl(server.url());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            logger.log(Level.WARNING, "disk %s", "full");
            logger.log(Level.DEBUG, "not for the console");
        } finally {
            System.setOut(out);
        }
        // The match is anchored at the end of the output, so the DEBUG line must not have been
        // printed after the WARNING line.
        assertTrue(printed.toString(), printed.toString().matches("(?s).*WARNING +appenders\\.test - disk full\\R"));

        List<LoopbackHttp.Request> posts = server.await(r -> r.path.equals("/rest/logging/"), 1, 10000);
        LogEventMessages.LogEventSet set = LogEventMessages.LogEventSet.parseDelimitedFrom(new ByteArrayInputStream(posts.get(0).body));
        assertEquals(1, set.getEventsCount());
        assertEquals(1, set.getCount());
        assertEquals("disk full", set.getEvents(0).getMessage());
        assertEquals("appenders.test", set.getEvents(0).getLoggerName());
        assertEquals("proxy-1", set.getEvents(0).getSourceUUID());

        // A post the server fails with 500 is sent again, together with an event logged after the failure; the
        // throwable of the three-argument overload is sent as the trace, and an ACTIVITY event reaches JUL at INFO.
        List<LogRecord> jul = new CopyOnWriteArrayList<>();
        java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("appenders.test");
        // Keeps the record off the root handler, so the JUL appender's output reaches only the
        // capturing handler below.
        julLogger.setUseParentHandlers(false);
        julLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                jul.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        failNextPost.set(true);
        logger.log(Level.WARNING, "disk still full", new IOException("no space"));
        // await counts every matching request so far; 2 means the first post plus the one the
        // server fails.
        server.await(r -> r.path.equals("/rest/logging/"), 2, 10000);
        Thread.sleep(1000); // the failed batch is back in the buffer
        logger.log(Level.ACTIVITY, "cleanup started");
        // Checked at once with no wait, so the JUL appender has to publish on the logging thread.
        assertEquals(1, jul.size());
        assertEquals(java.util.logging.Level.INFO, jul.get(0).getLevel());
        assertEquals("cleanup started", jul.get(0).getMessage());

        // The third post is the resend, holding the failed event and then the ACTIVITY event, in
        // that order.
        posts = server.await(r -> r.path.equals("/rest/logging/"), 3, 10000);
        set = LogEventMessages.LogEventSet.parseDelimitedFrom(new ByteArrayInputStream(posts.get(2).body));
        assertEquals(2, set.getEventsCount());
        assertEquals("disk still full", set.getEvents(0).getMessage());
        assertTrue(set.getEvents(0).getTrace(), set.getEvents(0).getTrace().contains("java.io.IOException: no space"));
        assertEquals("cleanup started", set.getEvents(1).getMessage());
    }
}
