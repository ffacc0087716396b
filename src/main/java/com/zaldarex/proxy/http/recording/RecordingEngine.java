/*
 * Decides whether the request or response of an exchange must be recorded, builds a protobuf
 * recorded event from it and hands that event to the dispatcher for each matching endpoint URI.
 * Each lookup reads the current RecordingConfiguration under a read lock, while setConfiguration
 * swaps it under the write lock and then gives the dispatcher the new distinct URIs. Two factory
 * instances, one for requests and one for responses, share the header copying and differ in
 * message part and body handling.
 */
package com.zaldarex.proxy.http.recording;

import com.google.protobuf.ByteString;
import com.zaldarex.proxy.http.condition.RequestMatcher;
import com.zaldarex.proxy.http.message.ExchangeProxy;
import com.zaldarex.proxy.http.message.HeaderCursor;
import com.zaldarex.proxy.http.message.MessageProxy;
import com.zaldarex.proxy.http.message.RequestProxy;
import com.zaldarex.proxy.http.message.ResponseProxy;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.util.RecordedEventDispatcher;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Determines if an HTTP exchange needs to be recorded, constructs a structured representation of that exchange, then
 * hands it off to the event dispatcher.
 * 
 * This class is thread-safe.
 *
 */
public class RecordingEngine {

    private static final Logger logger = LoggerFactory.getLogger(RecordingEngine.class);
    /**
     * Read once, when the class loads, from a system property; when true, debug logging also
     * prints the whole new configuration.
     */
    private static final boolean PROXY_DEBUG_VERBOSE = Boolean.getBoolean("com.zaldarex.proxy.debug.verbose");

    private static final String SOURCE_HOST_PROPERTY = "SourceHost";
    private static final String DESTINATION_HOST_PROPERTY = "DestHost";
    private static final String DESTINATION_PORT_PROPERTY = "DestPort";
    
    private static final String HTTP_RECORDED_EVENT_CONTENT_TYPE = "application/x-gh-http";

    private RecordingConfiguration configuration;
    /**
     * The fair lock lets waiting threads acquire it in roughly arrival order, so a pending
     * configuration swap is not starved by a steady stream of lookups.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock read = lock.readLock();
    private final Lock write = lock.writeLock();

    private final RecordedEventDispatcher dispatcher;

    /**
     * Constructs an engine with an empty recording configuration.
     * 
     * @param dispatcher
     *            the dispatcher that recorded events are sent to.
     */
    public RecordingEngine(RecordedEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.configuration = new RecordingConfiguration();
    }

    public void setConfiguration(RecordingConfiguration configuration) {
        Set<String> newUrls = null;
        write.lock();
        if (logger.isDebugEnabled()) {
			logger.log(Level.DEBUG, "Applying new recording configuration");
			if (PROXY_DEBUG_VERBOSE) {
				logger.log(Level.DEBUG, "New recording configuration. %s", configuration);
			}
        }
        try {
            this.configuration = configuration;
            // getDistinctUris builds a fresh set, so the set handed to the dispatcher is not
            // shared with the configuration.
            newUrls = configuration.getDistinctUris();
        } finally {
            write.unlock();
        }

        // The dispatcher is updated after the lock is released, so lookups are not blocked
        // meanwhile; a lookup in that gap already sees the new configuration.
        dispatcher.updateRecorders(newUrls);
    }

    public void handleRequest(ExchangeProxy exchange) {
        handleMessage(exchange, requestEventFactory);
    }

    public void handleResponse(ExchangeProxy exchange) {
        handleMessage(exchange, responseEventFactory);
    }

    private void handleMessage(ExchangeProxy exchange, HTTPRecordedEventFactory factory) {
        // Matching uses only the request matcher, so a response goes to the same endpoints as its
        // request under whatever configuration is current at that moment.
        Map<String, List<String>> recorders = lookupRecorders(exchange.getRequestMatcher());

        if (!recorders.isEmpty()) {
            // The event is built only when some rule matched, and the same event and properties
            // are then sent to every endpoint URI.
            final Proxy.RecordedEvent event = factory.createEvent(exchange);

			// Add meta-data (properties) for certain exchange data such as source host, destination host, destination
			// port
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(SOURCE_HOST_PROPERTY, exchange.getRequest().getSourceHost());
			properties.put(DESTINATION_HOST_PROPERTY, exchange.getRequest().getDestinationHost());
			properties.put(DESTINATION_PORT_PROPERTY, exchange.getRequest().getDestinationPort().toString());

			// Track the ids of the activities the event is intended to be sent to.  Used just for logging.
			Set<String> activityIdsToLog = null;
			// The set stays null unless debug logging is on, and each later use repeats the same
			// check before touching it.
			if (logger.isDebugEnabled()) {
				activityIdsToLog =  new HashSet<String>();
			}

			for (final Map.Entry<String, List<String>> recorder : recorders.entrySet()) {
				// There is one send per endpoint URI, carrying all activity IDs mapped to that
				// URI; for example, {uriA:[a1,a2], uriB:[b1]} produces two sends.
				dispatcher.send(recorder.getKey(), HTTP_RECORDED_EVENT_CONTENT_TYPE, event, recorder.getValue(),
						exchange.getId(), properties);
				exchange.setRecorded(true);
				if (logger.isDebugEnabled()){
					activityIdsToLog.addAll(recorder.getValue());
				}

				if (logger.isDebugEnabled()) {
					// Log each activity ID individually with its URI as context data.
					for (String activityId : recorder.getValue()) {
						// Context data is cleared before each activity so that each entry carries
						// only its own ID and URI, and cleared again afterwards so later log calls
						// do not inherit them.
						logger.clearContextData();
						logger.putContextData("Activity Id", activityId);
						logger.putContextData("URI", recorder.getKey());
						logger.log(Level.DEBUG, "Recording HTTP event");
					}
					logger.clearContextData();
				}
			}

			// Because the IDs are collected in a set, an ID configured under two URIs appears only
			// once here.
			if (logger.isDebugEnabled() && activityIdsToLog.size() > 0) {
				logger.log(Level.DEBUG, "Sent HTTP event to recording activities: %s",
						Arrays.toString(activityIdsToLog.toArray()));
			}
        }
    }

    private Map<String, List<String>> lookupRecorders(RequestMatcher matcher) {
        // The lock guards only the configuration reference and the lookup; the returned map is
        // built anew on each call, so callers use it without the lock.
        read.lock();
        try {
            return configuration.lookup(matcher);
        } finally {
            read.unlock();
        }
    }

    /**
     * addHeaders copies every header from the message cursor in cursor order, and repeated header
     * names become separate entries.
     */
    private abstract class HTTPRecordedEventFactory {
        abstract Proxy.RecordedEvent createEvent(ExchangeProxy exchange);

        protected void addHeaders(Proxy.HTTPRecordedEvent.Builder event, MessageProxy message) {
            final HeaderCursor headerCursor = message.getHeaderCursor();
            while (headerCursor.next()) {
                final Proxy.HTTPRecordedEvent.HTTPHeader.Builder header = Proxy.HTTPRecordedEvent.HTTPHeader
                        .newBuilder();
                header.setName(headerCursor.getName());
                header.setValue(headerCursor.getValue());
                event.addHeaders(header);
            }
        }
    }

    private final HTTPRecordedEventFactory requestEventFactory = new HTTPRecordedEventFactory() {
        @Override
        public Proxy.RecordedEvent createEvent(ExchangeProxy exchange) {
            final RequestProxy request = exchange.getRequest();

            final Proxy.HTTPRecordedEvent.HTTPRequest.Builder httpRequest = Proxy.HTTPRecordedEvent.HTTPRequest
                    .newBuilder();
            httpRequest.setMethod(request.getHTTPMethod());
            // A null request URI is stored as an empty string, because protobuf builders reject
            // null values.
            httpRequest.setRequestURI(request.getURI() != null ? request.getURI() : "");

            final Proxy.HTTPRecordedEvent.Builder event = Proxy.HTTPRecordedEvent.newBuilder();
            event.setType(Proxy.HTTPRecordedEvent.Type.REQUEST);
            event.setRequest(httpRequest);
            event.setVersion(request.getHTTPVersion());
            addHeaders(event, request);
            event.setBody(ByteString.copyFrom(request.getContent()));

            Proxy.RecordedEvent.Builder recordedEvent = Proxy.RecordedEvent.newBuilder();
            recordedEvent.setType(Proxy.ProxyType.HTTP);
            long timestamp = request.getTimeReceived();
            // received timestamp is zero if missing
            if (timestamp != 0) {
                recordedEvent.setTimestamp(timestamp);
            }
            recordedEvent.setHttpEvent(event);

            return recordedEvent.build();
        }
    };

    private final HTTPRecordedEventFactory responseEventFactory = new HTTPRecordedEventFactory() {
        @Override
        public Proxy.RecordedEvent createEvent(ExchangeProxy exchange) {
            final ResponseProxy response = exchange.getResponse();

            final Proxy.HTTPRecordedEvent.HTTPResponse.Builder httpResponse = Proxy.HTTPRecordedEvent.HTTPResponse
                    .newBuilder();
            // String.valueOf turns a null reason phrase or version into the text "null" instead of
            // passing null to the builder.
            httpResponse.setStatusCode(String.valueOf(response.getStatusCode()));
            httpResponse.setReasonPhrase(String.valueOf(response.getReasonPhrase()));

            final Proxy.HTTPRecordedEvent.Builder event = Proxy.HTTPRecordedEvent.newBuilder();
            event.setType(Proxy.HTTPRecordedEvent.Type.RESPONSE);
            event.setResponse(httpResponse);
            event.setVersion(String.valueOf(response.getHTTPVersion()));
            addHeaders(event, response);

            // Unlike the request factory, this one gives a response without content no body field
            // at all.
            if (response.getContent() != null) {
                event.setBody(ByteString.copyFrom(response.getContent()));
            }

            Proxy.RecordedEvent.Builder recordedEvent = Proxy.RecordedEvent.newBuilder();
            recordedEvent.setType(Proxy.ProxyType.HTTP);
            long timestamp = response.getTimeReceived();
            // received timestamp is zero if missing
            if (timestamp != 0) {
                recordedEvent.setTimestamp(timestamp);
            }
            recordedEvent.setHttpEvent(event);

            return recordedEvent.build();
        }
    };
}
