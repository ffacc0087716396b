package com.ibm.zaldarex.logging;

import com.ibm.zaldarex.logging.net.protobuf.LogEventMessages;
import com.zaldarex.vie.comms.LoopbackHttp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The appenders chosen by -Dzaldarex.logappender.TYPE.NAME; they are read once per JVM, when the first logger is made
 * (surefire gives each test class its own JVM).
 */
public class AppendersTest {

    private static LoopbackHttp server;

    @BeforeClass
    public static void configure() throws Exception {
        server = new LoopbackHttp(r -> new LoopbackHttp.Reply(200, new byte[0]));
        System.setProperty("zaldarex.logappender.console.screen", "layout:STANDARD");
        System.setProperty("zaldarex.logappender.net.server", "level:WARNING");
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
        assertTrue(printed.toString(), printed.toString().matches("(?s).*WARNING +appenders\\.test - disk full\\R"));

        List<LoopbackHttp.Request> posts = server.await(r -> r.path.equals("/rest/logging/"), 1, 10000);
        LogEventMessages.LogEventSet set = LogEventMessages.LogEventSet.parseDelimitedFrom(new ByteArrayInputStream(posts.get(0).body));
        assertEquals(1, set.getEventsCount());
        assertEquals(1, set.getCount());
        assertEquals("disk full", set.getEvents(0).getMessage());
        assertEquals("appenders.test", set.getEvents(0).getLoggerName());
        assertEquals("proxy-1", set.getEvents(0).getSourceUUID());
    }
}
