package com.ibm.zaldarex.logging.appenders;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.impl.LogAppender;
import com.ibm.zaldarex.logging.impl.LogEvent;
import com.ibm.zaldarex.logging.impl.LogManager;
import com.ibm.zaldarex.logging.util.LoggingUtil;
import com.ibm.zaldarex.logging.net.protobuf.HttpLoggingClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Buffers events in memory and a single scheduled thread posts them in batches; it stops itself
 * after an inactivity timeout while the buffer is empty and restarts on the next log call.
 */
public class BufferedNetLogAppender extends LogAppender {
	private static Logger internalLogger = LogManager.getInternalLogger();

	//Parameter Constants
	private static final String URL_PARAM = "url";
	public static final String DEFAULT_CONTEXT_URL = "auto";
	private static final String UUID_PARAM = "uuid";
	public static final String DEFAULT_UUID = "";
	private static final String TIMEOUT_PARAM = "timeout";
	public static final int DEFAULT_TIMEOUT = 30;
	private static final String LOGGING_REST_PATH = "rest/logging/";

	// Protocol Limitations 
	private static final int BUFFER_SIZE = 10000;
	/**
	 * Upper bound on events taken from the buffer per POST; getOldestEvents always returns a list
	 * this long, padded with nulls.
	 */
	private static final int MAX_PACKET_SIZE = 500;
	private final CircularLogBuffer buffer;
	private ScheduledExecutorService ses;
	private HttpLoggingClient httpClient;

	private int sequenceHint = 0;

	private String forcedUUID = DEFAULT_UUID;

	private int inactivityTimeout = DEFAULT_TIMEOUT;

	private Future timeout = null;

	public BufferedNetLogAppender() {
		buffer = new CircularLogBuffer(BUFFER_SIZE);
		// httpclient set in handleParameters
	}

	@Override
	protected Level getDefaultLevel() {
		return Level.WARNING;
	}

	@Override
	protected synchronized void log(LogEvent event) {

		// Set before the event enters the buffer, so hints rise in log-call order even when events
		// are later re-queued after a failed send.
		event.setSequenceHint(++sequenceHint);
		// only one log/extract for logging thread so this is a safety net for sharing of buffer logging/logging extraction
		synchronized (buffer) {
			buffer.append(event);
			//Logging is stopped if the buffer becomes empty, so restart it once a client is configured
			if (httpClient != null) {
				// start() is a no-op while the executor is live, so calling it on every event is
				// cheap.
				start(); // kick off logging thread
			}
		}
	}

	@Override
	protected void handleParameters(Map<String, String> parameters) {
		String url = LoggingUtil.defaultIfEmpty(parameters.get(URL_PARAM), DEFAULT_CONTEXT_URL);
		// Anything other than "auto" is treated as an explicit base URL; a malformed one is logged
		// and leaves httpClient null, so events are buffered but never sent.
		if (!url.equals(DEFAULT_CONTEXT_URL)) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			try {
				httpClient = new HttpLoggingClient(new URL(url + LOGGING_REST_PATH));
			} catch (MalformedURLException e) {
				internalLogger.log(Level.ERROR, e, "Invalid RTCP URL : %s", url);
			}
		} else {
			httpClient = new HttpLoggingClient(url, LOGGING_REST_PATH);
		}

		String forceUUID = LoggingUtil.defaultIfEmpty(parameters.get(UUID_PARAM), DEFAULT_UUID);
		if (!forceUUID.equals(DEFAULT_UUID)) {
			forcedUUID = forceUUID;
		}

		// A non-numeric timeout value throws NumberFormatException here.
		int setTimeout = Integer.valueOf(LoggingUtil.defaultIfEmpty(parameters.get(TIMEOUT_PARAM), "" + DEFAULT_TIMEOUT));
		if (setTimeout != DEFAULT_TIMEOUT) {
			inactivityTimeout = setTimeout;
		}
	}

	@Override
	protected void start() {
		// A shut-down executor cannot be reused, so a new one is created after the inactivity
		// stop.
		if (ses == null || ses.isShutdown()) {
			internalLogger.log(Level.DEBUG, "Starting network log appender.");

			ses = Executors.newScheduledThreadPool(1);
			// invoke in 5 seconds, if the last invocation ended in less than 5 seconds otherwise run as soon as the
			// previous invocation ends
			ses.scheduleWithFixedDelay(getRunnable(), 5, 5, TimeUnit.SECONDS);
			// Must follow creating ses, because scheduleTimeout schedules on it.
			scheduleTimeout();
		}
	}

	@Override
	protected void stop() {
		if (ses != null) {
			internalLogger.log(Level.DEBUG, "Stopping network log appender.");
			ses.shutdown(); // does not interrupt currently running jobs
		}
	}

	private void scheduleTimeout() {
		if (timeout != null) {// a running timeout task is not interrupted
			timeout.cancel(false);
		}
		// The timeout is re-armed each time a batch is extracted, so the appender stops only after
		// inactivityTimeout seconds with nothing sent.
		timeout = ses.schedule(getTimeoutRunnable(), inactivityTimeout, TimeUnit.SECONDS);
		internalLogger.log(Level.DEBUG, "Scheduling Network Appender Stop timeout");
	}

	private Runnable getTimeoutRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				synchronized (buffer) {
					if (buffer.isEmpty()) {
						//Stop Logging if the buffer is empty
						stop();
						internalLogger.log(Level.DEBUG, "Buffer is empty at timeout. Stopping the Network Logger.");
					} else {
						// If the buffer is not empty reschedule the timeout
						internalLogger.log(Level.DEBUG, "Buffer is not empty at timeout. Cant stop the Network Logger.");
						scheduleTimeout();
					}
				}
			}
		};
	}

	private Runnable getRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				try {
					List<LogEvent> currentEvents = new ArrayList<LogEvent>();
					try {
						// Events are sent only once a source id is available, from the forced UUID
						// or the log manager; until then they stay buffered and only the count is
						// logged.
						if ((forcedUUID != null && !forcedUUID.matches(""))
								|| !DEFAULT_UUID.equals(LogManager.getLogManager().getUUID())) {
							synchronized (buffer) {
								if (buffer.isEmpty()) {
									if (internalLogger.isDebugEnabled()) {
										internalLogger.log(Level.DEBUG, "No events sent. Log event buffer is empty");
									}
									return;
								} else{
									// if we extracted some lets reset the timeout
									// We dont want to reset it if the buffer is empty
									scheduleTimeout();
									internalLogger.log(Level.DEBUG, "Reset Network Logger Timeout Schedule");
								}
								// Taken under the buffer lock so log() cannot append while the
								// head advances.
								currentEvents = buffer.getOldestEvents(MAX_PACKET_SIZE);
							}
							// loop outside the lock of buffer
							for (LogEvent next : currentEvents) {
								// The batch is null-padded past the last event, so the first null
								// marks its end.
								if (next == null) {
									break;
								} else {
									addAvailableContextData(next);
								}
							}
						} else {
							int bufferSize = 0;
							synchronized (buffer) {
								bufferSize = buffer.size();
							}

							internalLogger.log(
									Level.DEBUG,
									"UUID has not been set (yet). Pending log events: " + bufferSize);
						}

						if (internalLogger.isDebugEnabled()) {
							int eventCount = 0;
							for (int i = 0; i < currentEvents.size(); i++) {
								if (currentEvents.get(i) == null) {
									break;
								} else {
									eventCount++;
								}
							}

							internalLogger.log(Level.DEBUG, "Sending %s events to remote log.", eventCount);

						}
						// Also runs when no UUID is set, posting an empty list.
						httpClient.post(currentEvents);
						// Cleared after a successful post so the catch block cannot re-queue
						// events that were already sent.
						currentEvents = null;
					} catch (IOException e) {
						internalLogger.log(
								Level.DEBUG,
								e,
								"Failure in HTTP Client POST. Reason:%s",
								e.getMessage());
						//Events that failed to be sent are no longer in the buffer,
						//so they need to be added back to it
						if (currentEvents != null) {

							if (internalLogger.isDebugEnabled()) {
								internalLogger.log(Level.DEBUG, "Failed to send %s events", currentEvents.size());
							}
							// Failed events go back at the head in their original order; prepend
							// drops whatever does not fit before the tail.
							buffer.prepend(currentEvents);
						}
					}
				} catch (Throwable t) {
					// catch Throwable so that if anything goes wrong we can catch and log it
					// if a runtime exception is not caught the schedule is terminated
					if (internalLogger.isErrorEnabled()) internalLogger.log(
							Level.ERROR,
							t,
							"Unexpected Error in Scheduled Task. Reason:%s",
							t.getMessage());
				}
			}

		};

	}

	private void addAvailableContextData(LogEvent e) {
		//Prefer the forcedUUID if set, otherwise use the log manager's UUID
		e.setSourceId(forcedUUID != null && !forcedUUID.matches("") ? forcedUUID
				: LogManager.getLogManager()
						.getUUID());
	}

	/**
	 * Implementation of a circular buffer that can do little but log and also produce a set size copy List for clients.
	 * When full, the oldest events are overwritten.
	 * 
	 */
	class CircularLogBuffer {

		/**
		 * Head and tail point at the oldest and newest filled slots; when they are equal, a null
		 * slot means empty and otherwise one event.
		 */
		private final LogEvent[] eventBuffer;
		/**
		 * Position of the oldest event in the buffer
		 */
		private int headPointer;
		/**
		 * Position of the newest event in the buffer
		 */
		private int tailPointer;

		private final int size;

		CircularLogBuffer(int size) {
			eventBuffer = new LogEvent[size];
			headPointer = 0;
			tailPointer = 0;
			this.size = size;
		}

		/**
		 * Appends an event to the tail end of the circular buffer, buffer data is not copy merely a reference to the
		 * appended event should not be mutated
		 * 
		 * @param event
		 */
		public void append(LogEvent event) {
			// Ensure buffer cant be edited while appending, else if pushing LRU object could interfere with stale data
			// head pointer etc
			synchronized (eventBuffer) {
				// The first event into an empty buffer reuses the current slot; later ones advance
				// the tail, and when full the oldest event is overwritten.
				if (!isEmpty()) {
					incrementTailPointer();
				}
				eventBuffer[tailPointer] = event;
			}
		}

		/**
		 * Appends a list entries to the beginning of the buffer. This is a helper method for pushing back failed http
		 * transmissions, it stops when it reaches the tail of the buffer
		 * 
		 * @param events
		 */
		public void prepend(List<LogEvent> events) {
			synchronized (eventBuffer) {
				for (int i = events.size() - 1; i >= 0; i--) {
					// The batch is null-padded past its last event; the padding is not put back.
					if (events.get(i) == null) {
						continue;
					}
					// Into an empty buffer the first event takes the current slot, as in append.
					if (isEmpty()) {
						eventBuffer[headPointer] = events.get(i);
						continue;
					}
					int newHeadPosition = movePointer(headPointer, -1);
					// Stops one slot short of the tail so the newest event is kept and the
					// pointers stay distinct.
					if (newHeadPosition == tailPointer) {
						break;
					}
					headPointer = newHeadPosition;
					eventBuffer[headPointer] = events.get(i);
				}
			}
		}

		/**
		 * Picks limit nummber of events (or as much as possible) from the head point, removes them from the current
		 * buffer and returns them.
		 * 
		 * @param limit
		 * @return a list of size limit, padded with nulls after the last event
		 */
		public List<LogEvent> getOldestEvents(int limit) {
			LogEvent[] result = new LogEvent[limit];
			// Used as logging thread has priority in accessing the buffer we can use this to quickly identify if we
			// have reached the end of the filled portion of the buffer while filling the result
			int iteratePointer = headPointer;
			synchronized (eventBuffer) {
				for (int i = 0; i < limit; i++) {
					iteratePointer = movePointer(headPointer, i);
					result[i] = eventBuffer[iteratePointer];
					eventBuffer[iteratePointer] = null;
					// Stops after taking the tail slot, so no more than the stored events are
					// removed.
					if (iteratePointer == tailPointer) {
						// last item
						break;
					}
				}
				headPointer = movePointer(iteratePointer, 1);
				// Circular so if we removed the last item it will be confused for an empty list
				if (eventBuffer[tailPointer] == null) {
					tailPointer = headPointer; // makes buffer now consistent viz isempty will now be true
				}
			}
			return Arrays.asList(result);
		}

		public boolean isEmpty() {
			if (size() == 0) {
				return true;
			} else {
				return false;
			}
		}

		public int size() {
			//if head and tail are the same there is only one item or there are no items.
			if (headPointer == tailPointer) {
				return eventBuffer[headPointer] == null ? 0 : 1;
			} else if (tailPointer > headPointer) {
				return tailPointer - headPointer + 1;
			} else {
				// Wrapped case: with size 10000, head 9998 and tail 1 this gives 10000 - 9998 + 1
				// + 1 = 4 events.
				return size - headPointer + 1 + tailPointer;
			}
		}

		/**
		 * Increases the tail pointer position in the buffer and if at the head pointer position pushes the head
		 * forward, dropping the oldest item.
		 * 
		 * @return the new tail pointer position
		 */
		private int incrementTailPointer() {
			tailPointer = movePointer(tailPointer, 1);
			if (headPointer == tailPointer) {
				headPointer = movePointer(headPointer, 1);
			}
			return tailPointer;
		}

		/**
		 * Moves the pointer by amount it will loop around the ends of the buffer as required.
		 * 
		 * @param pointer - the current position
		 * @param amount - the number of slots to move
		 * @return the resulting position
		 */
		// TODO Rewrite : cant increment tail pointer by value larger than size. fix if ever needed
		private int movePointer(int pointer, int amount) {
			pointer += amount;
			if (pointer >= size) {
				pointer -= size;
			} else if (pointer < 0) {
				pointer = size + pointer;
			}

			return pointer;
		}
	}
}
