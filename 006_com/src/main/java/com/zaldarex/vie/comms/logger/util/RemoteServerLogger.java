/*
 * Sends log events to a remote server over HTTP(S) without blocking the caller. logImplementation
 * builds a protobuf LogEvent on the calling thread and queues it to a single daemon thread, where
 * LogTask posts it to a log URL resolved from the server base URI. Only that thread runs LogTask,
 * so events go out in the order they were logged and firstFailure is touched by one thread alone.
 * After a failed post, the time of the first failure is attached to later events until a post
 * succeeds.
 */
package com.zaldarex.vie.comms.logger.util;

import com.zaldarex.vie.comms.logger.Logger.LogEvent;
import com.zaldarex.vie.comms.logger.Logger.LogEvent.Builder;
import com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType;
import com.zaldarex.vie.comms.logger.Logger.Property;
import com.zaldarex.vie.comms.util.TokenHandler;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class RemoteServerLogger extends AbstractServerLogger {

	/**
	 * Context key under which an event carries the first failure time, as epoch milliseconds in
	 * decimal.
	 */
	public static final String FAILURE_TIME_PROPERTY = "failureTime";

	private static final Logger logger = LoggerFactory.getLogger (RemoteServerLogger.class);

	/*
	 * Older servers only provide the legacy REST path, so it is used
	 * instead of the current one when talking to a legacy server.
	 */
	private static final String LOG_PATH = "rest/virtualization/container/log/";
	private static final String LEGACY_LOG_PATH = "rest/container/log/";
	
	private final ExecutorService executor;
	private final SourceType sourceType;
	private final String sourceHost;
	private TokenHandler tokenHandler;
	/**
	 * Epoch milliseconds of the first failed post in the current run of failures, or -1 when the
	 * last post succeeded or none has failed.
	 */
	private long firstFailure = -1;
	
	private final URL serverURL;

	private final SSLSocketFactory sslSocketFactory;
	private final HostnameVerifier hostnameVerifier;
	
	public
	RemoteServerLogger (ThreadFactory factory,
						LogEvent.Level logLevel,
						SourceType sourceType,
						String sourceHost,
						URI serverBaseURI,
						SSLSocketFactory sslSocketFactory,
						HostnameVerifier hostnameVerifier,
						TokenHandler tokenHandler,
						boolean legacyServer)
		throws MalformedURLException, URISyntaxException
	{
		super (logLevel);
		
		this.sourceType = sourceType;
		this.sourceHost = sourceHost;
		this.sslSocketFactory = sslSocketFactory;
		this.hostnameVerifier = hostnameVerifier;

		this.tokenHandler = tokenHandler;
		
		this.serverURL = serverBaseURI.resolve(legacyServer ? LEGACY_LOG_PATH : LOG_PATH).toURL();
		
		ThreadFactory threadFactory = new LoggerThreadFactory (factory);  
		// Events queue without bound behind this one thread, so logging never waits on the
		// network.
		executor = Executors.newSingleThreadExecutor (threadFactory);
	}

	@Override
	public void
	stop()
	{
		// Interrupts the worker and drops queued events; the returned list of unrun tasks is
		// ignored, so those events are never sent.
		executor.shutdownNow();
	}

	private boolean
	previouslyFailed()
	{
		return firstFailure != -1;
	}
	
	@Override
	protected void
	logImplementation (LogEvent.Level level, String message, Map<String, String> contextProperties)
	{
		// The timestamp is taken when the event is logged, not when it is posted, so queued events
		// keep their original times.
		long created = System.currentTimeMillis();
		Builder builder = LogEvent.newBuilder();
		builder.setCreated (created);
		builder.setLevel (level);
		builder.setSourceType (sourceType);
		builder.setSourceHost (sourceHost);
		if (getSourceId() != null) {
			builder.setSourceId (getSourceId());
		}
		if (contextProperties != null) {
			for (Map.Entry<String, String> property : contextProperties.entrySet()) {
				builder.addContext (Property.newBuilder().setKey (property.getKey()).setValue(property.getValue()));
			}
		}
		// Protobuf setters reject null, so a missing message is sent as an empty string.
		if (message == null) {
			builder.setMessage ("");
		}
		else {
			builder.setMessage (message);
		}
		
		executor.execute (new LogTask (builder));
	}

	/**
	 * Runs within the 'executor' thread and so does not need to be thread safe
	 */
	private class LogTask implements Runnable {

		private final Builder builder;
		
		public LogTask (Builder builder)
		{
			this.builder = builder;
		}

		@Override
		public void run() {
			/*
			 * If we've previously failed then let the server know when we hit the first failure
			 */
			if (previouslyFailed()) {
				builder.addContext(Property.newBuilder().setKey (FAILURE_TIME_PROPERTY).setValue (String.valueOf (firstFailure)));
			}
			// Starts with forceNewToken false, so a rejected token gets exactly one retry with a
			// fresh token.
			post (builder.build(), false);
		}
		
		/**
		 * Opens a new connection for each event, writes the serialized event as the body and reads
		 * the status. If the token handler reports a rejected token and no new token was forced
		 * yet, the event is posted once more with forceNewToken true, so recursion is at most one
		 * level deep.
		 */
		private void
		post (LogEvent logEvent, boolean forceNewToken)
		{
			HttpURLConnection connection = null;
			boolean succeeded = true;
			try {
				connection = (HttpURLConnection) serverURL.openConnection();
				connection.setRequestMethod ("POST");
				connection.setUseCaches (false);
				connection.setDoInput (true);
				connection.setDoOutput (true);
				connection.setRequestProperty ("Content-Type", "application/x-protobuf");

				if (connection instanceof HttpsURLConnection) {
					HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
					httpsConn.setSSLSocketFactory (sslSocketFactory);
					httpsConn.setHostnameVerifier (hostnameVerifier);
				}
				tokenHandler.configureConnection (connection, forceNewToken);
				
				OutputStream os = connection.getOutputStream();
				try {
					logEvent.writeTo (os);
					os.flush();
				}
				finally {
					os.close();
				}
				/*
				 * If the server -rejected- our access token then we
				 * will attempt to send again with a new token
				 */
				boolean resendWithNewToken = false;
				int statusCode = connection.getResponseCode();
				if (!forceNewToken && tokenHandler.accessTokenRejected (statusCode)) {
					resendWithNewToken = true;
				}
				
				/*
				 * Server may return a content, which we can use for debugging
				 * purposes
				 */
				BufferedReader reader = null;
				try {
					// getInputStream throws for error statuses. That is caught below and only
					// logged, so an error status from the server does not count as a failed post.
					reader = new BufferedReader (new InputStreamReader (connection.getInputStream()));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						response.append (line);
						response.append ('\n');
					}
					logger.log (Level.TRACE, "Log service response: "+response.toString());
				}
				catch (IOException ioEx) {
					logger.log (Level.WARNING, "Failed to get response from log service");
				}
				finally {
					if (reader != null) {
						reader.close();
					}
				}
				if (resendWithNewToken) {
					post (logEvent, true);
				}
			}
			catch (IOException e) {
				succeeded = false;
				// Only the first failure of a run is recorded, so repeated failures keep the
				// earliest time.
				if (!previouslyFailed()) {
					firstFailure = System.currentTimeMillis();
				}
				logger.log (Level.WARNING, "Failed to post log event to: "+serverURL);
			}
			finally {
				// Any post that ends without an IOException clears the failure state, so the next
				// event carries no failureTime.
				if (succeeded) {
					firstFailure = -1;
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		
	}

	private static class LoggerThreadFactory implements ThreadFactory {

        /**
         * Static, so names stay unique across all logger instances.
         */
        private static final AtomicLong threadId = new AtomicLong (0);
        private final UncaughtExceptionHandler handler = new UncaughtExceptionHandler() {
			
			@Override
			public void
			uncaughtException (Thread t, Throwable e)
			{
				logger.log (Level.ERROR, e, "Un-caught exception from scheduled task thread: "+t.getName());
			}
		};
        
		private final ThreadFactory factory;
		public LoggerThreadFactory (ThreadFactory factory) {
			this.factory = factory;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = factory.newThread(r);
			// Daemon threads let the JVM exit even with events still queued.
			thread.setDaemon (true);
			// A SecurityException is swallowed so that the thread is still returned, possibly
			// without its handler or name.
			try {
				thread.setUncaughtExceptionHandler (handler);
				thread.setName ("logger-thread-"+threadId.incrementAndGet());
			}
			catch (SecurityException ignore) {
			}
			return thread;
		}
	}
}
