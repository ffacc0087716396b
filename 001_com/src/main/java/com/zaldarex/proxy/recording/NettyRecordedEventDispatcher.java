/*
 * Sends recorded events as HTTP POSTs to a changing set of recorder URIs over Netty client
 * channels that it keeps open and reuses. updateRecorders keeps the URI-to-connect-future map in
 * step with the current recorder set under the write lock. send works mostly under the read lock:
 * it builds the request, reconnects a channel that has closed, and writes to it. A failed write or
 * connect is logged per activity id and suspends that rule through the poller. stop tears
 * everything down. Netty threads come from a daemon-thread factory.
 */
package com.zaldarex.proxy.recording;

import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.util.RecordedEventDispatcher;
import com.zaldarex.vie.comms.proxy.util.ServerPoller;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class NettyRecordedEventDispatcher implements RecordedEventDispatcher {
  private static final Logger logger = LoggerFactory.getLogger(NettyRecordedEventDispatcher.class.getName());
  /**
   * Fair mode hands out the lock in arrival order, so a steady stream of send calls holding the
   * read lock cannot keep updateRecorders or stop waiting indefinitely.
   */
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
  private final Lock read = lock.readLock();
  private final Lock write = lock.writeLock();
  private final ClientBootstrap bootstrap;
  /**
   * Keyed by the exact URI string given to updateRecorders; each value is the connect future,
   * which may still be pending or may have failed when send reads it.
   */
  private final Map<String, ChannelFuture> channels = new HashMap<String, ChannelFuture>();
  private final String proxyHost;
  private final ServerLogger serverLogger;
  private final ThreadFactory threadFactory = new NettyThreadFactory();
  private final ServerPoller serverPoller;

  public NettyRecordedEventDispatcher(String proxyHost, ServerLogger serverLogger, ServerPoller serverPoller) {
    this(proxyHost, serverLogger, serverPoller, true);
  }

  /**
   * useNIO picks non-blocking sockets served by two cached pools, or blocking sockets with one
   * thread per connection; either way the threads come from the daemon factory below.
   */
  public NettyRecordedEventDispatcher(String proxyHost, ServerLogger serverLogger, ServerPoller serverPoller, boolean useNIO) {
    this.proxyHost = proxyHost;
    this.serverLogger = serverLogger;
    this.serverPoller = serverPoller;
    if (useNIO) {
      bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(threadFactory), Executors.newCachedThreadPool(threadFactory)));
    } else {
      bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newCachedThreadPool(threadFactory)));
    }
    bootstrap.setPipelineFactory(new HTTPClientPipelineFactory());
  }

  @Override
  public void updateRecorders(Set<String> uris) {
    write.lock();
    try {
      for (String uri : subtract(channels.keySet(), uris)) {
        channels.get(uri).getChannel().close();
        channels.remove(uri);
      }
      for (String uri : subtract(uris, channels.keySet())) {
        try {
          openChannel(uri);
        } catch (URISyntaxException e) {}
      }
    } finally {
      write.unlock();
    }
  }

  @Override
  public void send(String uri, String contentType, Proxy.RecordedEvent event, List<String> activityIds, String correlationId, Map<String, String> properties) {
    HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri);
    request.setHeader("Content-Type", contentType);
    request.setHeader("X-GH-Source", proxyHost);
    // The list is set as one header carrying several values, one per activity id.
    request.setHeader("X-GH-ActivityID", activityIds);
    request.setHeader("X-GH-CorrelationID", correlationId);
    request.setHeader("X-GH-Timestamp", event.getTimestamp());
    if (properties != null) {
      for (Map.Entry<String, String> entry : properties.entrySet()) {
        // Each property becomes its own header, e.g. key Foo gives X-GH-Foo; a key naming an
        // earlier header such as Timestamp replaces that value.
        request.setHeader("X-GH-" + entry.getKey(), entry.getValue());
      }
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      // Serialisation happens before any lock is taken, so a failure returns without touching the
      // channel map.
      event.writeTo(stream);
    } catch (IOException e) {
      logger.log(Level.WARNING, e, "Failed to serialise recorded event");
      return;
    }
    ChannelBuffer content = ChannelBuffers.wrappedBuffer(stream.toByteArray());
    request.setContent(content);
    HttpHeaders.setContentLength(request, content.readableBytes());
    HttpHeaders.setKeepAlive(request, true);
    boolean removeURI = false;
    read.lock();
    ChannelFuture future = channels.get(uri);
    if (future != null) {
      synchronized (channels) {
        // A connection closed since it was made (the recorder closed it after an exchange, or an
        // error did) is made again for this event; replacing the value of a key the map holds is no
        // structural change, so it is safe beside the other readers.
        future = channels.get(uri);
        if (future.isSuccess() && !future.getChannel().isOpen()) {
          future = bootstrap.connect(future.getChannel().getRemoteAddress());
          channels.put(uri, future);
        }
      }
      // Blocks until the connect attempt, possibly just started above, finishes, so the first
      // event after a reconnect waits for the handshake.
      Channel channel = future.awaitUninterruptibly().getChannel();
      if (future.isSuccess()) {
        // The write completes asynchronously and a failure is seen only in the listener. The
        // listener reports it and suspends every activity's rule but keeps the map entry, so a
        // later send reconnects once the channel is closed.
        channel.write(request).addListener(new ChannelFutureListener() {
          @Override
          public void operationComplete(ChannelFuture result) throws Exception {
            if (result.isSuccess()) {
              logger.log(Level.TRACE, "Sent HTTP message to recorder at " + uri);
            } else {
              for (String activityID : activityIds) {
                serverLogger.log(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.INFO, "IBM Rational Integration Tester has stopped listening on " + uri, Collections.singletonMap("Activity Id", activityID), result.getCause());
                if (serverPoller != null) {
                  serverPoller.suspendRule(activityID);
                }
              }
            }
          }
        });
      } else {
        logger.log(Level.ERROR, future.getCause(), "Failed to connect to URL: " + uri);
        for (String activityID : activityIds) {
          serverLogger.error("Failed to contact IBM Rational Integration Tester on " + uri, Collections.singletonMap("Activity Id", activityID));
          if (serverPoller != null) {
            serverPoller.suspendRule(activityID);
          }
        }
        // A failed connect future would fail the same way on every later send, so the entry is
        // dropped; the next updateRecorders that lists this URI opens a fresh connection.
        removeURI = true;
      }
    }
    read.unlock();
    // Removal waits until the read lock is released because a ReentrantReadWriteLock cannot
    // upgrade a held read lock to the write lock; trying would deadlock.
    if (removeURI) {
      write.lock();
      channels.remove(uri);
      write.unlock();
    }
  }

  /**
   * Closes every channel, forgets all recorders and releases the thread pools behind the
   * bootstrap.
   */
  public void stop() {
    write.lock();
    for (ChannelFuture future : channels.values()) {
      future.getChannel().close();
    }
    channels.clear();
    bootstrap.releaseExternalResources();
    write.unlock();
  }

  private void openChannel(String uriString) throws URISyntaxException {
    URI uri = new URI(uriString);
    String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
    String host = uri.getHost() == null ? "localhost" : uri.getHost();
    int port = uri.getPort();
    if (port == -1) {
      if (scheme.equalsIgnoreCase("http")) {
        port = 80;
      } else if (scheme.equalsIgnoreCase("https")) {
        port = 443;
      }
    }
    // Other schemes were left at port -1 above; they are logged and get no map entry.
    if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
      logger.log(Level.ERROR, "Only HTTP(S) is supported.");
      return;
    }
    channels.put(uriString, bootstrap.connect(new InetSocketAddress(host, port)));
  }

  /**
   * Returns a new set of what a holds and b lacks, leaving both inputs as they were, e.g. {a,b}
   * minus {b,c} gives {a}.
   */
  private static <T> Set<T> subtract(Set<T> a, Collection<T> b) {
    Set<T> urls = new HashSet<T>(a);
    urls.removeAll(b);
    return urls;
  }

  /**
   * Makes daemon threads so the pools never keep the JVM alive. It names them netty-thread-1, -2
   * and so on from a counter shared by every instance, and sends uncaught exceptions to the
   * logger.
   */
  private static class NettyThreadFactory implements ThreadFactory {
    private static final AtomicLong threadId = new AtomicLong(0);
    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        logger.log(Level.ERROR, e, "Un-caught exception from scheduled task thread: " + t.getName());
      }
    };

    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      thread.setDaemon(true);
      // If a security manager refuses either call, the thread is still returned, only without the
      // handler or name.
      try {
        thread.setUncaughtExceptionHandler(handler);
        thread.setName("netty-thread-" + threadId.incrementAndGet());
      } catch (SecurityException e) {}
      return thread;
    }
  }
}
