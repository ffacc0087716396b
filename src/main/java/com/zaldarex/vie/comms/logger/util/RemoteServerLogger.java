package com.zaldarex.vie.comms.logger.util;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class RemoteServerLogger extends AbstractServerLogger {

	final static Logger logger=LoggerFactory.getLogger(RemoteServerLogger.class);

	private static final String LOG_PATH = "rest/container/log/";

	public static final String FAILURE_TIME_PROPERTY = "failureTime";

	private final ExecutorService executor;
	private final com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType sourceType;
	private final String sourceHost;
	private final URL serverURL;

	private long firstFailure = -1;

	/**
	 * @param factory for backing executor thread. The factory is used to resolve threads when handing off the request to be logged/sent, the resolved thread is then used asynchronously
	 * @param logLevel only message with this level or greater will be logged
	 * @param sourceType type of invoking server
	 * @param sourceHost host name of invoking server
	 * @param serverBaseURI URI location of logging server
	 * @throws MalformedURLException if the URI cannot be constructed
	 */
	public RemoteServerLogger(final ThreadFactory factory, final com.zaldarex.vie.comms.logger.Logger.LogEvent.Level logLevel, final com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType sourceType, final String sourceHost, final URI serverBaseURI)
			throws MalformedURLException {
		super(logLevel);
		this.sourceType = sourceType;
		this.sourceHost = sourceHost;
		// LOG_PATH has no leading slash, so it resolves against the base URI's path; the base
		// needs a trailing slash to keep its last segment.
		this.serverURL = serverBaseURI.resolve(LOG_PATH).toURL();
		ThreadFactory threadFactory = new LoggerThreadFactory(factory);
		executor = Executors.newSingleThreadExecutor(threadFactory);
	}

	/**
	 * Stops this instance from sending log requests. NOTE: this instance will no longer be able to be used
	 */
	public void stop() {
		// Queued events are dropped and the worker is interrupted; later log calls are rejected by
		// the executor.
		executor.shutdownNow();
	}

	/**
	 * @return true if the instance has failed to post to the server previously and has not reported a success since
	 */
	private boolean previouslyFailed() {
		if (firstFailure != -1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void logImplementation(final com.zaldarex.vie.comms.logger.Logger.LogEvent.Level level, final String message, final Map<String, String> contextProperties) {

		// Build the log event in the calling thread; only the post is done asynchronously
		final long created = System.currentTimeMillis();
		final com.zaldarex.vie.comms.logger.Logger.LogEvent.Builder builder = com.zaldarex.vie.comms.logger.Logger.LogEvent.newBuilder();
		builder.setCreated(created);
		builder.setLevel(level);
		builder.setSourceType(sourceType);
		builder.setSourceHost(sourceHost);
		if (getSourceId() != null) {
			builder.setSourceId(getSourceId());
		}
		if (contextProperties != null) {
			for (Map.Entry<String, String> property : contextProperties.entrySet()) {
				builder.addContext(com.zaldarex.vie.comms.logger.Logger.Property.newBuilder()
						.setKey(property.getKey())
						.setValue(property.getValue()));
			}
		}
		if (message == null) {
			builder.setMessage ("");
		}
		else {
			builder.setMessage (message);
		}

		// The single-thread executor posts events one at a time in submission order, so
		// firstFailure is only read and written by that thread.
		executor.execute(new LogTask(builder));
	}

	private class LogTask implements Runnable {

		private final com.zaldarex.vie.comms.logger.Logger.LogEvent.Builder builder;

		public LogTask(final com.zaldarex.vie.comms.logger.Logger.LogEvent.Builder builder) {
			this.builder = builder;
		}

		@Override
		public void run() {

			// If this instance has failed but not yet reported a success, attach the time of the first failure
			if (previouslyFailed()) {
				builder.addContext(com.zaldarex.vie.comms.logger.Logger.Property.newBuilder()
						.setKey(FAILURE_TIME_PROPERTY)
						.setValue(String.valueOf(firstFailure)));
			}

			post(builder.build());
		}

		private void post(final com.zaldarex.vie.comms.logger.Logger.LogEvent logEvent) {

			HttpURLConnection connection = null;
			// Any IOException while connecting or writing clears this; a failed response read is
			// only logged and still counts as success.
			boolean succeeded = true;
			try {
				// Create the connection to send log request, bypassing any proxies
				connection = (HttpURLConnection) serverURL.openConnection(Proxy.NO_PROXY);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// Write the log request body
				final OutputStream os = connection.getOutputStream();
				try {
					logEvent.writeTo(os);
					os.flush();
				} finally {
					os.close();
				}
				// Wait for response output
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append(line);
						response.append('\n');
					}
					logger.log(com.ibm.zaldarex.logging.Level.TRACE,"Log service response: " + response.toString());
				} catch (IOException e) {
					logger.log(com.ibm.zaldarex.logging.Level.WARNING,"Failed to get response from log service");
				} finally {
					if (reader != null) {
						reader.close();
					}
				}

			} catch (IOException e) {
				succeeded = false;
				// Only the first failure of a run is recorded; later failures keep the earlier
				// time.
				if (!previouslyFailed()) {
					firstFailure = System.currentTimeMillis();
				}
				logger.log(com.ibm.zaldarex.logging.Level.WARNING,"Failed to post log event to: " + serverURL);
			} finally {
				// A success resets the failure state, so the next event carries no failure time.
				if (succeeded) {
					firstFailure = -1;
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	static class LoggerThreadFactory implements ThreadFactory {

		/**
		 * Static, so thread names are unique across all logger instances.
		 */
		private static final AtomicLong threadId = new AtomicLong(0);

		private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logger.log(com.ibm.zaldarex.logging.Level.ERROR, e,"Un-caught exception from scheduled task thread: " + t.getName());
			}
		};

		private final ThreadFactory factory;

		public LoggerThreadFactory(final ThreadFactory factory) {
			this.factory = factory;
		}

		@Override
		public Thread newThread(Runnable r) {
			final Thread thread = factory.newThread(r);
			// Daemon threads keep a pending post from stopping the JVM from exiting.
			thread.setDaemon(true);
			// A SecurityException leaves the default handler and name but the thread is still
			// returned.
			try {
				thread.setUncaughtExceptionHandler(handler);
				thread.setName("logger-thread-" + threadId.incrementAndGet());
			} catch (SecurityException e) {
				// ignore
			}
			return thread;
		}

	}

}
