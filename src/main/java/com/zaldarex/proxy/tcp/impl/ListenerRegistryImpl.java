/*
 * Routes recorded TCP proxy events to recorder URIs according to rules loaded from a
 * configuration. updateRecorders rebuilds, under the write lock, a table of activities keyed by
 * base destination address and then by matcher. The notify methods take the read lock, look up
 * which activity IDs on which URIs match a connection, build a protobuf RecordedEvent and hand one
 * send task per URI to an executor picked by hashing that URI. CONNECTION_ESTABLISHED events stay
 * in currentConnections until cleanupAndNotifyListenersOfConnectionClosed removes them, so
 * activities added by a later updateRecorders are still sent the events of connections already
 * open.
 */
package com.zaldarex.proxy.tcp.impl;

import com.google.protobuf.ByteString;
import com.zaldarex.proxy.recording.NettyRecordedEventDispatcher;
import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesMatcher;
import com.zaldarex.vie.comms.logger.util.ServerLogger;
import com.zaldarex.vie.comms.observation.ObservationRecorder;
import com.zaldarex.vie.comms.observation.Resource;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.Proxy.Condition;
import com.zaldarex.vie.comms.proxy.Proxy.Configuration;
import com.zaldarex.vie.comms.proxy.Proxy.RecordedEvent;
import com.zaldarex.vie.comms.proxy.Proxy.RecordingActivity;
import com.zaldarex.vie.comms.proxy.Proxy.TCPRecordedEvent.DataDirection;
import com.zaldarex.vie.comms.proxy.util.RecordedEventDispatcher;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.lang.Thread.UncaughtExceptionHandler;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ListenerRegistryImpl implements ListenerRegistry {
	private final static Logger log = LoggerFactory.getLogger(ListenerRegistryImpl.class);

	/**
	 * Read once when the class loads: true only if the system property debug.traffic is set to
	 * "true" in any case; when true, each traffic send task also logs its activities and event at
	 * debug level.
	 */
	private static final boolean TRAFFIC_DEBUGGING = Boolean.getBoolean("debug.traffic");

	/**
	 * Content type passed with every event this class gives to the dispatcher.
	 */
	private static final String TCP_RECORDED_EVENT_CONTENT_TYPE = "application/x-gh-tcp";

	/**
	 * Passed as the properties of established and closed events, which unlike data events carry no
	 * connection or message properties.
	 */
	private static final Map<String, String> EMPTY_MAP = Collections.emptyMap();

	private final RecordedEventDispatcher dispatcher;

	/**
	 * Rule table: base destination address, then matcher, then the activity entries it selects. It
	 * is a plain HashMap, so every read holds at least the read lock of activitiesLock, and only
	 * updateRecorders changes it, under the write lock.
	 */
	private final Map<InetSocketAddress, Map<PropertiesMatcher, List<ActivityEntry>>> activities =
			new HashMap<InetSocketAddress, Map<PropertiesMatcher, List<ActivityEntry>>>();

	/**
	 * In fair mode the lock is granted roughly in arrival order, so a waiting updateRecorders is
	 * not held off indefinitely by a steady stream of traffic readers.
	 */
	private final ReadWriteLock activitiesLock = new ReentrantReadWriteLock(true); // Yes Fairness

	/**
	 * Holds the CONNECTION_ESTABLISHED event for each open connection, so activities added later
	 * can be sent it. It is written while only the read lock is held, by the threads of both sides
	 * of a connection, so it is a concurrent map.
	 */
	private final Map<PropertiesPair, RecordedEvent> currentConnections = new ConcurrentHashMap<PropertiesPair, RecordedEvent>();

	/**
	 * One executor per available processor; also the modulus used in getExecutorForURI.
	 */
	private final int threadCount;

	/**
	 * Each is single-threaded, so the send tasks given to one executor run one at a time in
	 * submission order.
	 */
	private final List<Executor> executors;

	/**
	 * Key of currentConnections: a connection together with the message properties it was
	 * established with. equals and hashCode treat two null fields as equal and otherwise rely on
	 * the equals and hashCode of the two property classes.
	 */
	private static class PropertiesPair {
		public final ConnectionProperties connectionProperties;
		public final MessageProperties messageProperties;

		public PropertiesPair(ConnectionProperties connectionProperties, MessageProperties messageProperties) {
			this.connectionProperties = connectionProperties;
			this.messageProperties = messageProperties;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((connectionProperties == null) ? 0 : connectionProperties.hashCode());
			result = prime * result + ((messageProperties == null) ? 0 : messageProperties.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PropertiesPair other = (PropertiesPair) obj;
			if (connectionProperties == null) {
				if (other.connectionProperties != null) {
					return false;
				}
			} else if (!connectionProperties.equals(other.connectionProperties)) {
				return false;
			}
			if (messageProperties == null) {
				if (other.messageProperties != null) {
					return false;
				}
			} else if (!messageProperties.equals(other.messageProperties)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Makes the executor threads, each with a handler that logs at error level any exception
	 * escaping a send task.
	 */
	private static class ExceptionCatchingThreadFactory implements ThreadFactory {
		private final UncaughtExceptionHandler handler = new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				log.log(Level.ERROR, e, "Un-caught exception : ");
			}
		};

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);

			// A SecurityException from setting the handler is ignored, so the thread is still
			// returned and used, only without the logging handler.
			try {
				thread.setUncaughtExceptionHandler(handler);
			} catch (SecurityException e) {
			}

			return thread;
		}
	}

	private final ObservationRecorder observationRecorderDelegate;

	/**
	 * Creates one single-thread executor per available processor, all sharing one thread factory;
	 * on 4 processors the list holds 4 executors at indices 0 to 3.
	 */
	public ListenerRegistryImpl(String host, ServerLogger remoteLogger, ObservationRecorder observationRecorderDelegate) {
		this.dispatcher = new NettyRecordedEventDispatcher(host, remoteLogger, null);
		this.threadCount = Runtime.getRuntime().availableProcessors();

		this.observationRecorderDelegate = observationRecorderDelegate;

		this.executors = new ArrayList<Executor>(threadCount);
		ThreadFactory threadFactory = new ExceptionCatchingThreadFactory();

		for (int i = 0; i < threadCount; i++) {
			executors.add(Executors.newSingleThreadExecutor(threadFactory));
		}
	}

	/**
	 * Answers true as soon as one matcher registered for the connection's base destination address
	 * accepts both property sets and selects at least one activity. An address with no entry, or
	 * matchers that match but hold empty lists, give false.
	 */
	@Override
	public boolean hasListenersFor(ConnectionProperties connectionProperties, MessageProperties messageProperties) {
		activitiesLock.readLock().lock();

		try {
			InetSocketAddress baseDestinationAddress = connectionProperties.getBaseDestinationAddress();

			if (!activities.containsKey(baseDestinationAddress)) {
				log.log(Level.DEBUG, "No rules registered for %s", baseDestinationAddress);

				return false;
			}

			log.log(Level.DEBUG, "Checking rules for %s", baseDestinationAddress);

			Map<PropertiesMatcher, List<ActivityEntry>> activitiesByMatcher = activities.get(baseDestinationAddress);
			for (Entry<PropertiesMatcher, List<ActivityEntry>> rule : activitiesByMatcher.entrySet()) {
				final PropertiesMatcher matcher = rule.getKey();

				if (matcher.matches(connectionProperties, messageProperties)) {
					final List<ActivityEntry> activityList = rule.getValue();

					if (activityList != null && !activityList.isEmpty()) {
						return true;
					}
				}
			}

			return false;
		} finally {
			activitiesLock.readLock().unlock();
		}
	}

	@Override
	public void notifyListenersOfTraffic(final ConnectionProperties connectionProperties, MessageProperties messageProperties, long timestamp, InetSocketAddress sourceAddress, InetSocketAddress destinationAddress, byte[] data) {
		activitiesLock.readLock().lock();

		try {
			Map<String, List<String>> activityIdsByUri = getActivityIdsByUriForConnectionProperties(connectionProperties, messageProperties);

			// With no matching activity nothing is built and the recorded count is not
			// incremented.
			if (activityIdsByUri.isEmpty()) {
				return;
			}

			InetSocketAddress clientAddress = connectionProperties.getSourceAddress();
			final String correlationId = connectionProperties.getCorrelationId();

			Proxy.TCPRecordedEvent.Builder tcpRecordedEventBuilder = Proxy.TCPRecordedEvent.newBuilder();
			tcpRecordedEventBuilder.setCorrelationId(connectionProperties.getCorrelationId());
			tcpRecordedEventBuilder.setType(Proxy.TCPRecordedEvent.TCPRecordedEventType.DATA);
			// The connection's source address is taken as the client: a chunk whose source equals
			// it is FROM_CLIENT, and a chunk from any other address, such as the server's, is
			// TO_CLIENT.
			Proxy.TCPRecordedEvent.DataDirection dataDirection = sourceAddress.equals(clientAddress) ? Proxy.TCPRecordedEvent.DataDirection.FROM_CLIENT :
					Proxy.TCPRecordedEvent.DataDirection.TO_CLIENT;
			tcpRecordedEventBuilder.setDataDirection(dataDirection);
			// ByteString.copyFrom copies the bytes, so the event is unaffected if the caller
			// reuses the array after this call returns.
			tcpRecordedEventBuilder.setData(ByteString.copyFrom(data));

			// Only client-to-server chunks count as recorded, and only at statistics level or
			// above, so a request and its reply add one, not two.
			if (dataDirection == DataDirection.FROM_CLIENT && observationRecorderDelegate.getObservationLevel() >= ObservationRecorder.LEVEL_STATISTICS) {
				observationRecorderDelegate.incrementRecordedCount();
			}

			Proxy.RecordedEvent.Builder recordedEventBuilder = Proxy.RecordedEvent.newBuilder();
			recordedEventBuilder.setType(Proxy.ProxyType.TCP);
			recordedEventBuilder.setTimestamp(timestamp);
			recordedEventBuilder.setTcpRecordedEvent(tcpRecordedEventBuilder);

			final RecordedEvent recordedEvent = recordedEventBuilder.build();
			// Message properties are added after connection properties, so on a shared key the
			// message value wins. The map is filled before any task is queued and not changed
			// afterwards; all tasks of this call share it.
			final Map<String, String> properties = new HashMap<String, String>();
			properties.putAll(connectionProperties.getProperties());
			if (messageProperties != null) {
				properties.putAll(messageProperties.getProperties());
			}

			for (Entry<String, List<String>> mapEntry : activityIdsByUri.entrySet()) {
				final String recorderURI = mapEntry.getKey();
				final List<String> activityIds = mapEntry.getValue();

				// All events for one URI go to the same single-thread executor, so sends to that
				// recorder keep the order in which the notify calls queued them.
				Executor executor = getExecutorForURI(recorderURI);

				if (executor != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							dispatcher.send(recorderURI, TCP_RECORDED_EVENT_CONTENT_TYPE, recordedEvent, activityIds, correlationId, properties);

							if (TRAFFIC_DEBUGGING) {
								log.log(Level.DEBUG, "notifyListenersOfTraffic(..) - Notifying activities: %s on URI: %s", activityIds, recorderURI);
								log.log(Level.DEBUG, "notifyListenersOfTraffic(..) - correlationId: %s, recordedEvent: %s", correlationId, recordedEvent);
							}
						}
					});
				}
			}
		} finally {
			activitiesLock.readLock().unlock();
		}
	}

	/**
	 * Groups the IDs of matching activities by recorder URI. Callers must hold activitiesLock,
	 * read or write, because activities is a plain HashMap. An activity selected by two matching
	 * matchers is listed twice under its URI. A new map is returned each time, empty when the
	 * address has no rules or nothing matches.
	 */
	private Map<String, List<String>> getActivityIdsByUriForConnectionProperties(ConnectionProperties connectionProperties, MessageProperties messageProperties) {
		InetSocketAddress baseDestinationAddress = connectionProperties.getBaseDestinationAddress();
		Map<String, List<String>> activityIdsByUri = new HashMap<String, List<String>>();

		if (activities.containsKey(baseDestinationAddress)) {
			Map<PropertiesMatcher, List<ActivityEntry>> activitiesByMatcher = activities.get(baseDestinationAddress);
			for (Entry<PropertiesMatcher, List<ActivityEntry>> rule : activitiesByMatcher.entrySet()) {
				PropertiesMatcher matcher = rule.getKey();
				if (matcher.matches(connectionProperties, messageProperties)) {
					List<ActivityEntry> activityList = rule.getValue();
					if (activityList != null && !activityList.isEmpty()) {
						for (ActivityEntry activityEntry : activityList) {
							// Entries (a1, U1), (a2, U2), (a3, U1) in one matcher's list, in that
							// order, give U1 -> [a1, a3] and U2 -> [a2].
							if (!activityIdsByUri.containsKey(activityEntry.uri)) {
								activityIdsByUri.put(activityEntry.uri, new ArrayList<String>());
							}

							activityIdsByUri.get(activityEntry.uri).add(activityEntry.activityId);
						}
					}
				}
			}
		}

		return activityIdsByUri;
	}

	@Override
	public void notifyListenersOfConnectionEstablished(final ConnectionProperties connectionProperties, MessageProperties messageProperties, long timestamp) {
		activitiesLock.readLock().lock();

		try {
			final Map<String, List<String>> activityIdsByUri = getActivityIdsByUriForConnectionProperties(connectionProperties, messageProperties);
			final String correlationId = connectionProperties.getCorrelationId();

			Proxy.TCPRecordedEvent.Builder tcpRecordedEventBuilder = Proxy.TCPRecordedEvent.newBuilder();
			tcpRecordedEventBuilder.setCorrelationId(correlationId);
			tcpRecordedEventBuilder.setType(Proxy.TCPRecordedEvent.TCPRecordedEventType.CONNECTION_ESTABLISHED);

			// getHostName may perform a reverse name lookup when the address was created from a
			// literal IP.
			Proxy.Address source = Proxy.Address.newBuilder().setHost(connectionProperties.getSourceAddress().getHostName()).setPort(connectionProperties.getSourceAddress().getPort()).build();
			if (connectionProperties.getDestinationAddress() != null) {
				Proxy.Address destination = Proxy.Address.newBuilder().setHost(connectionProperties.getDestinationAddress().getHostName()).setPort(connectionProperties.getDestinationAddress().getPort())
						.build();
				tcpRecordedEventBuilder.setDestinationAddress(destination);
			}

			tcpRecordedEventBuilder.setSourceAddress(source);

			Proxy.RecordedEvent.Builder recordedEventBuilder = Proxy.RecordedEvent.newBuilder();
			recordedEventBuilder.setType(Proxy.ProxyType.TCP);
			recordedEventBuilder.setTimestamp(timestamp);
			recordedEventBuilder.setTcpRecordedEvent(tcpRecordedEventBuilder);

			final RecordedEvent recordedEvent = recordedEventBuilder.build();

			// Stored before the sends and even when no activity matches, so an activity added by a
			// later updateRecorders still receives this event.
			currentConnections.put(new PropertiesPair(connectionProperties, messageProperties), recordedEvent);

			for (Entry<String, List<String>> mapEntry : activityIdsByUri.entrySet()) {
				final String recorderURI = mapEntry.getKey();
				final List<String> activityIds = mapEntry.getValue();

				Executor executor = getExecutorForURI(recorderURI);

				if (executor != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							log.log(Level.INFO, "notifyListenersOfConnectionEstablished(..) - Notifying activities: " + activityIds + " on URI: " + recorderURI);

							dispatcher.send(recorderURI, TCP_RECORDED_EVENT_CONTENT_TYPE, recordedEvent, activityIds, correlationId, EMPTY_MAP);
							log.log(Level.INFO, "notifyListenersOfConnectionEstablished(..) - correlationId: " + correlationId + ", recordedEvent: " + recordedEvent);
						}
					});
				}
			}
		} finally {
			activitiesLock.readLock().unlock();
		}
	}

	/**
	 * Replays stored CONNECTION_ESTABLISHED events to activities that match an open connection
	 * under the current rules and are not in activityIdsToIgnore. It runs inside updateRecorders
	 * with the write lock held, which the lookup needs. Example: with old activities {A, B} and
	 * new ones {B, C} all matching a connection, A and B are removed from [B, C], so only C is
	 * sent the event.
	 */
	private void notifyNewListenersOfAlreadyEstablishedConnectionEvents(Set<String> activityIdsToIgnore) {
		for (Entry<PropertiesPair, RecordedEvent> entry : currentConnections.entrySet()) {
			final ConnectionProperties connectionProperties = entry.getKey().connectionProperties;
			final MessageProperties messageProperties = entry.getKey().messageProperties;
			final RecordedEvent recordedEvent = entry.getValue();

			Map<String, List<String>> activityIdsByUri = getActivityIdsByUriForConnectionProperties(connectionProperties, messageProperties);

			if (activityIdsByUri.isEmpty()) {
				continue;
			}

			for (Entry<String, List<String>> mapEntry : activityIdsByUri.entrySet()) {
				final String recorderURI = mapEntry.getKey();
				// A separate list is made so it can be filtered with removeAll and then handed to
				// the task.
				final List<String> activityIds = new ArrayList<String>(mapEntry.getValue());
				activityIds.removeAll(activityIdsToIgnore);

				if (activityIds.isEmpty()) {
					continue;
				}

				Executor executor = getExecutorForURI(recorderURI);

				if (executor != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							log.log(Level.INFO, "notifyNewListenersOfAlreadyEstablishedConnectionEvents(..) - Notifying activities: " + activityIds + " on URI: " + recorderURI);

							dispatcher.send(recorderURI, TCP_RECORDED_EVENT_CONTENT_TYPE, recordedEvent, activityIds, connectionProperties.getCorrelationId(), EMPTY_MAP);
							log.log(Level.INFO, "notifyNewListenersOfAlreadyEstablishedConnectionEvents(..) - correlationId: " + connectionProperties.getCorrelationId()
									+ ", recordedEvent: " + recordedEvent);
						}
					});
				}
			}
		}
	}

	/**
	 * Sends CONNECTION_CLOSED to the matching activities and drops every stored established event
	 * for the connection, whatever message properties it was stored with.
	 */
	@Override
	public void cleanupAndNotifyListenersOfConnectionClosed(final ConnectionProperties connectionProperties, long timestamp) {
		activitiesLock.readLock().lock();

		try {
			// Iterates over a copy of the keys, since the concurrent map can change while this
			// runs.
			Set<PropertiesPair> propertiesPairKeys = new HashSet<PropertiesPair>(currentConnections.keySet());
			Set<PropertiesPair> affectedKeys = new HashSet<ListenerRegistryImpl.PropertiesPair>();

			for (PropertiesPair propertiesPair : propertiesPairKeys) {
				// Compares connection properties alone, so pairs of one connection that differ
				// only in message properties are all collected.
				if (propertiesPair.connectionProperties != null && propertiesPair.connectionProperties.equals(connectionProperties)) {
					affectedKeys.add(propertiesPair);
				}
			}

			if (affectedKeys.isEmpty()) {
				return;
			}

			// Both sides of a connection report its close; only the one that removes it notifies.
			boolean removed = false;
			for (PropertiesPair propertiesPair : affectedKeys) {
				removed |= currentConnections.remove(propertiesPair) != null;
			}
			if (!removed) {
				return;
			}

			// The lookup passes null message properties; how each matcher treats null decides
			// which activities receive the close event.
			final Map<String, List<String>> activityIdsByUri = getActivityIdsByUriForConnectionProperties(connectionProperties, null);

			if (activityIdsByUri.isEmpty()) {
				return;
			}

			final String correlationId = connectionProperties.getCorrelationId();

			// Unlike the established event it carries no addresses, only the correlation ID.
			Proxy.TCPRecordedEvent.Builder tcpRecordedEventBuilder = Proxy.TCPRecordedEvent.newBuilder();

			tcpRecordedEventBuilder.setCorrelationId(correlationId);
			tcpRecordedEventBuilder.setType(Proxy.TCPRecordedEvent.TCPRecordedEventType.CONNECTION_CLOSED);

			Proxy.RecordedEvent.Builder recordedEventBuilder = Proxy.RecordedEvent.newBuilder();
			recordedEventBuilder.setType(Proxy.ProxyType.TCP);
			recordedEventBuilder.setTimestamp(timestamp);
			recordedEventBuilder.setTcpRecordedEvent(tcpRecordedEventBuilder);

			final RecordedEvent recordedEvent = recordedEventBuilder.build();

			for (Entry<String, List<String>> mapEntry : activityIdsByUri.entrySet()) {
				final String recorderURI = mapEntry.getKey();
				final List<String> activityIds = mapEntry.getValue();

				Executor executor = getExecutorForURI(recorderURI);

				if (executor != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							log.log(Level.INFO, "notifyListenersOfConnectionClosed(..) - Notifying activities: " + activityIds + " on URI: " + recorderURI);

							dispatcher.send(recorderURI, TCP_RECORDED_EVENT_CONTENT_TYPE, recordedEvent, activityIds, correlationId, EMPTY_MAP);
							log.log(Level.INFO, "notifyListenersOfConnectionClosed(..) - correlationId: " + correlationId + ", recordedEvent: " + recordedEvent);
						}
					});
				}
			}
		} finally {
			activitiesLock.readLock().unlock();
		}
	}

	@Override
	public void updateRecorders(Configuration configuration) {
		activitiesLock.writeLock().lock();

		final Set<String> existingActivities = new HashSet<String>();
		for (Map<PropertiesMatcher, List<ActivityEntry>> value : activities.values()) {
			for (List<ActivityEntry> activtyEntries : value.values()) {
				for (ActivityEntry activityEntry : activtyEntries) {
					existingActivities.add(activityEntry.activityId);
				}
			}
		}

		activities.clear();

		try {
			for (Proxy.Rule rule : configuration.getRecordersList()) {
				for (Proxy.Activity activity : rule.getActivitiesList()) {
					Proxy.RecordingActivity recordingActivity = activity.getRecording();

					Proxy.Condition overallCondition = rule.getCondition();
					// Each activity of a rule gets its own matcher built from the rule's condition
					// and the activity ID; the matcher decides the base destination address its
					// entry is filed under, and entries whose matchers are equal share one list.
					PropertiesMatcher matcher = createPropertiesMatcher(overallCondition, recordingActivity);

					InetSocketAddress baseDestinationAddress = matcher.getBaseDestinationAddress();
					if (!activities.containsKey(baseDestinationAddress)) {
						activities.put(baseDestinationAddress, new HashMap<PropertiesMatcher, List<ActivityEntry>>());
					}

					Map<PropertiesMatcher, List<ActivityEntry>> activitiesForDestination = activities.get(baseDestinationAddress);
					if (!activitiesForDestination.containsKey(matcher)) {
						activitiesForDestination.put(matcher, new ArrayList<ActivityEntry>());
					}

					String activityId = recordingActivity.getId();
					String uri = recordingActivity.getUrl();
					ActivityEntry activityEntry = new ActivityEntry(activityId, uri);
					activitiesForDestination.get(matcher).add(activityEntry);

					log.log(Level.DEBUG, "Added activity entry: " + activityEntry + " with matcher: " + matcher);
				}
			}

			// Each distinct URI appears once, however many activities use it.
			Set<String> uriSet = new HashSet<String>();
			for (Map<PropertiesMatcher, List<ActivityEntry>> activitiesForDestination : activities.values()) {
				for (List<ActivityEntry> activityEntryList : activitiesForDestination.values()) {
					for (ActivityEntry activityEntry : activityEntryList) {
						uriSet.add(activityEntry.uri);
					}
				}
			}

			dispatcher.updateRecorders(uriSet);

			notifyNewListenersOfAlreadyEstablishedConnectionEvents(existingActivities);
		} finally {
			activitiesLock.writeLock().unlock();
		}
	}

	private PropertiesMatcher createPropertiesMatcher(Condition overallCondition, RecordingActivity recordingActivity) {
		return PropertiesMatcherFactory.builder(overallCondition, recordingActivity.getId()).build().getPropertiesMatcher();
	}

	/**
	 * Applying % before Math.abs keeps the index within 0 to threadCount - 1 for any hash; for
	 * example a hash of -7 with 4 threads gives -7 % 4 = -3, so index 3.
	 */
	private Executor getExecutorForURI(String uri) {
		int threadIndex = Math.abs(uri.hashCode() % threadCount);
		return executors.get(threadIndex);
	}

	/**
	 * Pairs an activity's ID with the recorder URI its events are sent to.
	 */
	private static class ActivityEntry {
		public final String activityId;
		public final String uri;

		public ActivityEntry(String activityId, String uri) {
			this.activityId = activityId;
			this.uri = uri;
		}

		@Override
		public String toString() {
			return "ActivityEntry [activityId=" + activityId + ", uri=" + uri + "]";
		}
	}

	/**
	 * This method and the observation methods below forward to the delegate given to the
	 * constructor, which also backs the recorded count in notifyListenersOfTraffic.
	 */
	@Override
	public int getObservationLevel() {
		return observationRecorderDelegate.getObservationLevel();
	}

	@Override
	public void registerObservedRequest(boolean recorded, boolean routed) {
		observationRecorderDelegate.registerObservedRequest(recorded, routed);
	}

	@Override
	public void incrementRequestCount() {
		observationRecorderDelegate.incrementRequestCount();
	}

	@Override
	public void incrementRecordedCount() {
		observationRecorderDelegate.incrementRecordedCount();
	}

	@Override
	public void incrementRoutingCount() {
		observationRecorderDelegate.incrementRoutingCount();
	}

	@Override
	public void addObservedResource(Resource resource) {
		observationRecorderDelegate.addObservedResource(resource);
	}
}
