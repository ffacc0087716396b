/*
 * Sends recorded proxy events as HTTP POST requests to a changing set of recorder URIs, keeping
 * one Netty client connection per URI. The channels map from URI to Client is shared state.
 * updateRecorders and stop change it under the write lock. Concurrent send calls only look entries
 * up under the read lock and synchronize on a Client to reconnect it. When a recorder is
 * unreachable or unknown, send logs it for each activity id and suspends those rules. It then
 * drops the URI under the write lock until a later updateRecorders adds it again.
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
import java.util.concurrent.TimeUnit;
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

public class NettyRecordedEventDispatcher implements
		RecordedEventDispatcher {
	private final static Logger logger = LoggerFactory.getLogger(NettyRecordedEventDispatcher.class.getName());

	/**
	 * Fair ordering keeps a waiting updateRecorders or stop from being starved by a steady stream
	 * of send calls holding the read lock.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
	private final Lock read = lock.readLock();
	private final Lock write = lock.writeLock();

	/**
	 * Keys are the URI strings exactly as passed to updateRecorders and send. Entries are added
	 * only by openChannel and removed by closeChannel or stop.
	 */
	private final Map<String, Client> channels = new HashMap<String, Client>();

	private final String proxyHost;

	private final ServerLogger serverLogger;

	private final ServerPoller serverPoller;

	/**
	 * Read only when a bootstrap is created, so a change affects only channels opened afterwards:
	 * true selects NIO sockets, false blocking sockets.
	 */
	boolean useNIO;

	public NettyRecordedEventDispatcher(String proxyHost, ServerLogger serverLogger, ServerPoller serverPoller) {
		this(proxyHost, serverLogger, serverPoller, true);
	}

	public NettyRecordedEventDispatcher(String proxyHost, ServerLogger serverLogger, ServerPoller serverPoller, boolean useNIO) {
		this.proxyHost = proxyHost;
		this.serverLogger = serverLogger;
		this.serverPoller = serverPoller;
		this.useNIO = useNIO;
	}

	@Override
	public void updateRecorders(Set<String> uris) {
		write.lock();
		try {
			// Find URLs that need closing.
			for (String uri : subtract(channels.keySet(), uris))
				closeChannel(uri);

			// Find URL that need opening.
			for (final String uri : subtract(uris, channels.keySet()))
				try {
					// A URI that throws here, or that openChannel skips for its scheme, stays out
					// of channels, so each later call with it in uris tries again; the other URIs
					// are unaffected.
					openChannel(uri);
				} catch (Exception e) {
					logger.log(Level.WARNING, "Bad URI in rule: " + uri);
					serverLogger.warn("Bad URI in rule: " + uri);
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			write.unlock();

		}
	}

	@Override
	public void send(final String uri, String contentType, Proxy.RecordedEvent event,
			List<String> activityIds, String correlationId, Map<String, String> properties) {
		HttpRequest request = new DefaultHttpRequest(
				HttpVersion.HTTP_1_1, HttpMethod.POST, uri);

		request.headers().set("Content-Type", contentType);
		request.headers().set("X-GH-Source", proxyHost);		
		// Each activity id becomes a separate value of this header.
		request.headers().set("X-GH-ActivityID", activityIds);
		request.headers().set("X-GH-CorrelationID", correlationId);
		request.headers().set("X-GH-Timestamp", event.getTimestamp());
		if (properties != null) {
			for (final Map.Entry<String, String> entry : properties.entrySet()) {
				try {
					// Netty validates header names and values; a property that fails is skipped
					// and the remaining ones are still set.
					request.headers().set("X-GH-" + entry.getKey(), entry.getValue());
				} catch (Exception e) {
					System.err.println("Invalid property name " + entry.getKey());
				}
			}
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			event.writeTo(stream);
		} catch (IOException e) {
			logger.log(Level.ERROR, e, "Failed to serialise recorded event");
			// This return comes before any lock is taken, so nothing is sent and the URI keeps its
			// entry.
			return;
		}
		ChannelBuffer content = ChannelBuffers.wrappedBuffer(stream.toByteArray());
		request.setContent(content);
		HttpHeaders.setContentLength(request, content.readableBytes());
		HttpHeaders.setKeepAlive(request, true);

		boolean removeURI = false;
		read.lock();
		try {
			final Client client = channels.get(uri);
			if (client != null && client.channelFuture != null) {
				final ChannelFuture channelFuture;
				// Many send calls can hold the read lock at once, so locking the Client keeps two
				// of them from reconnecting the same closed channel.
				synchronized (client) {
					// A connection closed since it was made (the recorder closed it after an
					// exchange, or an error did) is made again for this event.
					if (client.channelFuture.isSuccess() && !client.channelFuture.getChannel().isOpen()) {
						// connect() with no arguments uses the remoteAddress option set in
						// openChannel.
						client.channelFuture = client.bootstrap.connect();
					}
					channelFuture = client.channelFuture;
				}
				// The 10-second wait is longer than the 5-second connect timeout. A future still
				// pending after it reports isSuccess false with a null cause, so it is handled
				// below as a failed connection.
				channelFuture.awaitUninterruptibly(10, TimeUnit.SECONDS);
				if (channelFuture.isSuccess()) {					
					// The write completes asynchronously. A failed write is logged and suspends
					// the rules, but unlike a failed connection it leaves the URI registered.
					channelFuture.getChannel().write(request)
							.addListener(new ChannelFutureListener() {
								public void operationComplete(
										ChannelFuture result) throws Exception {
									if (result.isSuccess()) {
										logger.log(Level.TRACE,
												"Sent HTTP message to recorder at "
														+ uri);
									} else {
										log(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.WARN, "IBM Rational Integration Tester has stopped listening on " + uri, activityIds, result.getCause());
									}
								}

							});
				} else {
					logger.log(Level.ERROR, channelFuture.getCause(),
							"Failed to connect to URL: " + uri + " - "
									+ channelFuture.getCause());
					log(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.WARN,
							"Failed to contact IBM Rational Integration Tester on "
									+ uri, activityIds, channelFuture.getCause());
						removeURI = true;
				}
			} else {
				logger.log(Level.WARNING, "No reference for: " + uri);
				log(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level.WARN, "No reference for: " + uri, activityIds, null);
				// An unknown URI, or a Client without a future, is treated like a failed
				// connection, and its entry, if any, is removed below.
				removeURI = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			read.unlock();
		}
		// The read lock cannot be upgraded to the write lock, so removal happens after it is
		// released; closeChannel also closes the channel and releases the bootstrap. A concurrent
		// updateRecorders may re-add the URI in between, and this would then close that new entry.
		if (removeURI) {
			write.lock();
			try {
				if (channels.containsKey(uri)) {
					closeChannel(uri);
				}
			} finally {
				write.unlock();
			}
		}
	}

	/**
	 * Logs once per activity id with that id attached, so an empty list logs nothing to the server
	 * logger. Each id's rule is suspended only when a poller was given.
	 */
	private void log(com.zaldarex.vie.comms.logger.Logger.LogEvent.Level level, String message, List<String> activityIds, Throwable t) {
		for (final String activityID : activityIds) {
			serverLogger.log(level, message, Collections.singletonMap("Activity Id", activityID), t);
			if (serverPoller != null) {
				serverPoller.suspendRule(activityID);
			}
		}
	}

	public void stop() {
		write.lock();
		try {
			// closeChannel removes entries, so iterate over a copy of the keys.
			for (final String url : new HashSet<String>(channels.keySet()))
				closeChannel(url);

			channels.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			write.unlock();
		}
	}

	private void openChannel(final String uriString) throws URISyntaxException {
		logger.log(Level.INFO, "Creating new channel for recording to "
				+ uriString);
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
		// Any other scheme leaves port at -1 but returns here before it is used, and no entry is
		// added.
		if (!scheme.equalsIgnoreCase("http")
				&& !scheme.equalsIgnoreCase("https")) {
			logger.log(Level.ERROR, "Only HTTP(S) is supported.");
			return;
		}

		final ClientBootstrap bootstrap = createBootstrap(uri);

		// Kept as the bootstrap's remote address, so send can connect again.
		bootstrap.setOption("remoteAddress", new InetSocketAddress(host, port));
		ChannelFuture cf = bootstrap.connect();
		cf.addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture cf) throws Exception {
				logger.log(Level.INFO, "Completed opening of channel for "
						+ uriString + " success=" + cf.isSuccess());
			}
		});

		// The Client is stored while the connection may still be pending; send waits on this same
		// future.
		channels.put(uriString, new Client(cf, bootstrap));
	}

	private void closeChannel(final String uriString) {
		logger.log(Level.INFO, "Removing channel for " + uriString);
		// Callers pass only keys currently in channels: updateRecorders takes them from the key
		// set, send checks containsKey, and stop iterates a copy of the keys.
		final Client client = channels.remove(uriString);
		Channel channel = client.channelFuture.getChannel();
		try {
			// Waiting on an empty write lets writes queued earlier finish before the disconnect.
			// The listener then shuts down the bootstrap and its factory's resources. Since the
			// disconnect future is already done, the listener runs at once.
			channel.write(ChannelBuffers.EMPTY_BUFFER)
					.awaitUninterruptibly()
					.getChannel()
					.disconnect()
					.awaitUninterruptibly()
					.addListener(new ChannelFutureListener() {
						public void operationComplete(ChannelFuture cf)
								throws Exception {
							client.bootstrap.shutdown();
							logger.log(Level.INFO,
									"Completed removal of channel for "
											+ uriString + " success="
											+ cf.isSuccess());
						}
					});
		} catch (Exception e) {
			logger.log(Level.INFO, "Error closing channel " + e.getMessage());
		}
	}

	private ClientBootstrap createBootstrap(URI uri) {
		ClientBootstrap bootstrap;
		// Each URI gets its own bootstrap and thread pools, and closeChannel releases them when
		// the entry is removed.
		if (useNIO) {
			bootstrap = new ClientBootstrap(
				new NioClientSocketChannelFactory(
						Executors.newCachedThreadPool(),
						Executors.newCachedThreadPool(),
						1, 2) // one boss thread, two worker threads
			);
		} else {
			bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(
					Executors.newCachedThreadPool()));
		}
		bootstrap.setPipelineFactory(new HTTPClientPipelineFactory(uri));
		bootstrap.setOption("connectTimeoutMillis", 5000);
		bootstrap.setOption("child.connectTimeoutMillis", 5000);

		logger.log(Level.INFO, "Created new client bootstrap");
		return bootstrap;
	}

	private static <T> Set<T> subtract(Set<T> a, Collection<T> b) {
		// Works on a copy, so callers can iterate the result while openChannel or closeChannel
		// changes channels.
		Set<T> urls = new HashSet<T>(a);
		urls.removeAll(b);
		return urls;
	}

	private class Client {
		final ClientBootstrap bootstrap;
		/**
		 * Replaced by send on reconnect while it holds this Client's monitor; bootstrap stays the
		 * same for the whole life of the entry.
		 */
		ChannelFuture channelFuture;

		public Client(ChannelFuture channelFuture, ClientBootstrap bootstrap) {
			this.channelFuture = channelFuture;
			this.bootstrap = bootstrap;
		}
	}
}
