/*
 * Polls for an object on a single daemon thread and passes each non-null result to a callback.
 * start schedules Poller with a fixed delay. Each run posts postMessage if one is set and
 * otherwise does a GET, using the URL from setURL or, if none, the communicator's own. Errors are
 * logged once until a later run succeeds. The flag that tracks this is static, so every poller
 * shares it. stop shuts the executor down for good.
 */
package com.zaldarex.vie.comms.util;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectPoller<T> {
  static final Logger logger = LoggerFactory.getLogger(ObjectPoller.class);
  
	private final long pollInterval;
	private final ObjectCommunicator<T> communicator;
	private final ScheduledExecutorService scheduledExecutorService;
	private final ObjectPoller<T>.Poller poller;
	private final Callback<T> callback;
	private URL url;
	/**
	 * When this is non-null, each poll is a POST of this object instead of a GET.
	 */
	private T postMessage;

	// flag to reduce log spam 
	private static boolean communicationError = false;
	
	public ObjectPoller(ThreadFactory threadFactory,
			ObjectCommunicator<T> communicator, long pollInterval,
			TimeUnit timeUnit, Callback<T> callback) {

		this.communicator = communicator;
		// Stored in milliseconds; for example, 5 SECONDS becomes 5000.
		this.pollInterval = timeUnit.toMillis(pollInterval);
		this.callback = callback;
		scheduledExecutorService = Executors.newScheduledThreadPool(1, new PollerThreadFactory(
				threadFactory));
		poller = new Poller();
	}

	public void setURL(URL url)
	{
		this.url = url;
	}
	
	public void setPostMessage(T postMessage)
	{
		this.postMessage = postMessage;
	}
	
	public void start() {
		// The first poll runs at once. The delay is counted from the end of one run, so slow
		// requests never overlap.
		scheduledExecutorService.scheduleWithFixedDelay(poller, 0,
				pollInterval, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		// Interrupts a poll in progress. The executor cannot be restarted, so calling start after
		// stop is rejected.
		scheduledExecutorService.shutdownNow();
	}

	public interface Callback<T> {
		void onReceived(T eObject);
	}

	private class Poller implements Runnable {
		@Override
		public void run() {
			try {
				T eObject;
				if (postMessage != null)
				{
					if (url != null)
					{
						eObject = communicator.post(url, postMessage);
					}
					else
					{
						eObject = communicator.post(postMessage);
					}
				}
				else if (url != null)
				{
					eObject = communicator.get(url);
				}
				else
				{
					eObject = communicator.get();
				}
				
				if (communicationError) {
				  String errorURL = getUrlString();
				  logger.log(Level.INFO, "Communication with RTCP on '%s' has resumed.\n", errorURL);
				  communicationError = false;
				}
				
				try {
					// A null result means the communicator could not read the reply, so nothing is
					// delivered.
					if (eObject != null) {
						callback.onReceived(eObject);
					}
				} catch(Throwable t) {
				  logger.log(Level.ERROR, t, "Exception in callback processing received object");
					// protect the scheduledExecutorService timer
				}
				
			} catch (ConnectException e) {
			  if (!communicationError) {
          String errorURL = getUrlString();
          logger.log(Level.INFO, "Communication with RTCP on '%s' has been interrupted.\nIs the server currently running?\nYou will be informed when communication is resumed.\n", errorURL);
          communicationError = true;
			  }
			} catch (UnknownHostException e) {
			  if (!communicationError) {
  		    logger.log(Level.ERROR, "Unable to contact RTCP on machine '%s', no registration can take place so recording and routing is disabled.", e.getMessage());
  		    communicationError = true;
			  }
			} catch (IOException e) {
			  // This branch does not set the flag, so plain I/O errors are logged on every poll
			  // until another error sets it.
			  if (!communicationError) {
          logger.log(Level.ERROR, e, "IO Exception while getting EObject from RTCP");  
			  }
			} catch (InvalidObjectException e) {
			  if (!communicationError) {
			    // 401 and 403 get specific messages; any other status logs the exception message,
			    // which includes any body.
			    if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			      logger.log(Level.ERROR, "Communication with RTCP failed, security token is not valid (401 Unauthorized)");
			    } else if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
			      logger.log(Level.ERROR, "Communication with RTCP failed, action not permitted for this security token (403 Forbidden)");
			    } else {
			      logger.log(Level.ERROR, "Invalid response returned from the poll - error code: " + e.getMessage());
			    }
			    communicationError = true;
			  }
			}
		}
    /**
     * Returns the URL this poll actually used: the one from setURL if set, otherwise the
     * communicator's.
     */
    protected String getUrlString() {
      String errorURL;
      if (url != null)
      {
        errorURL = url.toString();
      }
      else
      {
        errorURL = communicator.getUrl();
      }
      return errorURL;
    }
	}
	
	/**
	 * Wraps a given factory so that every thread it creates is a daemon, has a unique name, and
	 * logs uncaught exceptions.
	 */
	static class PollerThreadFactory implements ThreadFactory {
	
		private final ThreadFactory factory;
		private final Thread.UncaughtExceptionHandler handler;
		private static final AtomicLong threadId = new AtomicLong(0);

		public PollerThreadFactory(final ThreadFactory factory) {
			this.handler = new PollerUncaughtExceptionHandler(this);
			
			this.factory = factory;
		}

		/**
		 * {@inheritdoc}
		 */
		@Override
		public Thread newThread(final Runnable r) {
			final Thread thread = factory.newThread(r);
			// A daemon thread does not keep the JVM running once other threads finish.
			thread.setDaemon(true);
			try {
				thread.setUncaughtExceptionHandler(this.handler);
				// The counter is static, so names stay unique across all factories:
				// poller-thread-1, poller-thread-2, and so on.
				thread.setName("poller-thread-" + threadId.incrementAndGet());
			} catch (final SecurityException ignored) {
				/* oh well */
			}
			return thread;
		}
		
	}
}
