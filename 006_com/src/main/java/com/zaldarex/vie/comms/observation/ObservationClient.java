package com.zaldarex.vie.comms.observation;

import com.zaldarex.vie.comms.proxy.util.ProxyRegistrationFactory;
import com.zaldarex.vie.comms.util.TokenHandler;
import com.zaldarex.vie.comms.version.ProtocolVersion;
import com.zaldarex.vie.comms.version.Version;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Associates observations by the client with a timer to regularly submit these observations to the RTCP Server
 *
 * Stores current state of observations in threadsafe way - submissions of data from multiple threads is possible
 */
public class ObservationClient implements ObservationRecorder
{
	private final static Logger logger = LoggerFactory.getLogger(ObservationClient.class);

	private final static int ROUGH_MAX_RESOURCES_PER_INTERVAL = 100; // Limit amount of data uploaded
	private final static int INITIAL_DELAY = 10; // Delay first observations send by this many seconds

	/**
	 * Current level for this observation client. This is an int in the range [0,2], set when the client first
	 * registers with the server.
	 *
	 * Level 0 = none, 1 = basic counts, 2 = resources
	 */
	private volatile int level = 0;

	/**
	 * The read/write lock is used the other way round from its names. Updaters share the read lock
	 * so many threads can count at once. The poster takes the exclusive write lock so it can read
	 * and reset all three counters as one consistent snapshot.
	 */
	private final ReentrantReadWriteLock statsLock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock statsUpdateLock = statsLock.readLock();
	private final ReentrantReadWriteLock.WriteLock statsConsumeLock = statsLock.writeLock();

	/**
	 * This follows the same scheme for resourcesMap. Additions share the read lock, and the
	 * poster's snapshot-and-clear takes the write lock so no addition can land between toArray and
	 * clear and be lost.
	 */
	private final ReentrantReadWriteLock resourcesLock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock resourcesUpdateLock = resourcesLock.readLock();
	private final ReentrantReadWriteLock.WriteLock resourcesConsumeLock = resourcesLock.writeLock();

	// Basic counters for statistical information if levels 1 (basic counts) or 2 (resources) are selected
	private final AtomicInteger requestCount = new AtomicInteger();
	private final AtomicInteger recordedCount = new AtomicInteger();
	private final AtomicInteger routedCount = new AtomicInteger();

	// Resources are keyed on url (using flattened form) which allows us to increment counters or add
	// invocations that are relevant to the resource
	private final ConcurrentHashMap<String, Resource> resourcesMap = new ConcurrentHashMap<String, Resource>();

	private final ScheduledExecutorService scheduledExecutorService;
	private URL url;
	private final Poster poster;
	private Map<String, Pattern> excludes;
	private boolean shouldAlwaysIncludeResourceType = false;
	
	private boolean captureCredentials = false;
	
	// Seconds between observation posts
	private int observationsFrequency = 10;

	private final SSLSocketFactory sslSocketFactory;
	private final HostnameVerifier hostnameVerifier;
	private TokenHandler tokenHandler;

	ObservationClient(ThreadFactory factory)
	{
		// Default constructor - this is used for unit testing only.
		this(factory, null, null, HttpsURLConnection.getDefaultSSLSocketFactory(),
			HttpsURLConnection.getDefaultHostnameVerifier(),
			new TokenHandler(URI.create("http://locahost/RTCP"), null,
					HttpsURLConnection.getDefaultSSLSocketFactory(),
					HttpsURLConnection.getDefaultHostnameVerifier(), true));
	}

	public ObservationClient(final ThreadFactory factory,
			ProxyRegistrationFactory registrationFactory,
			URI serverBaseURI,
			SSLSocketFactory sslSocketFactory,
			HostnameVerifier hostnameVerifier,
			TokenHandler tokenHandler)
	{
		this.sslSocketFactory = sslSocketFactory;
		this.hostnameVerifier = hostnameVerifier;
		this.tokenHandler = tokenHandler;

		if (registrationFactory != null) {
			setObservationLevel(registrationFactory.getInitialObservationLevel());
			excludes = registrationFactory.getExcludedObservationResourcePatterns();
			shouldAlwaysIncludeResourceType = registrationFactory.shouldAlwaysIncludeResourceTypeInObservations();
			captureCredentials = registrationFactory.allowCredentialsCapture();
			// Clamp the frequency to the range [5,30] seconds
			int f = registrationFactory.getObservationsFrequency();
			// The frequency is bounded so posts are neither too chatty nor too stale. For example,
			// 2 becomes 5 and 60 becomes 30.
			if (f < 5) {
				f = 5;
			} else if (f > 30) {
				f = 30;
			}
			observationsFrequency = f;

			if (serverBaseURI != null) {
				try {
					Pattern p = getRTCPExcludesPattern(serverBaseURI);
					excludes.put("url", p);
				} catch (PatternSyntaxException e) {
					logger.log(Level.WARNING, "A syntax exception occurred adding exclusion for server url "
							+ serverBaseURI);
				}
			}
		}
		this.scheduledExecutorService = Executors.newScheduledThreadPool(1, new ObserverThreadFactory(factory)); // Only support one thread if required there is support for multiple
		this.poster = new Poster();
	}

	/**
	 * Starts timed communication between observation client and server
	 */
	public void start()
	{
		// Fixed delay counts each interval from the end of the previous post, so a slow server
		// stretches the cycle instead of queueing overlapping runs. The single-thread pool also
		// keeps Poster state confined to one thread.
		scheduledExecutorService.scheduleWithFixedDelay(poster, INITIAL_DELAY, observationsFrequency, TimeUnit.SECONDS);
	}

	/**
	 * Stops the timed communication between observation client and server
	 */
	public void stop()
	{
		// This interrupts a post in progress. Counts and resources gathered since the last post
		// are not sent.
		scheduledExecutorService.shutdownNow();
	}

	/**
	 * Sets URL to use for posting the observations
	 * @param url to use for posting the observations
	 */
	public void setURL(URL url) { this.url = url; }

// Visible for unit testing
	void setCaptureCredentials(boolean capture) {
		this.captureCredentials = capture;
	}

	/**
	 * Sets the observation level
	 *
	 * Current permitted values are:
	 *
	 * 0 = No observation. This is the default
	 * 1 = Transactional counts
	 * 2 = Transactional counts + resources
	 *
	 * @param level indicating level of observations to collect
	 */
	public void setObservationLevel(int level)
	{
		this.level = level;
	}

	/**
	 * Returns current level for this observation client. This is an int in the range [0,2].
	 *
	 * Level 0 = none, 1 = basic counts, 2 = resources
	 * @return current level
	 */
	@Override
	public int getObservationLevel() { return level; }

	/**
	 * Called for an observed request to increment the count
	 */
	@Override
	public void incrementRequestCount() {
		// For thread safety and simplicity, go direct to atomic counter rather than buffering for short period
		if (level >= LEVEL_STATISTICS) {
			requestCount.incrementAndGet();
		}
	}

	/**
	 * Increments the recorded count
	 */
	@Override
	public void incrementRecordedCount() {
		// For thread safety and simplicity, go direct to atomic counter rather than buffering for short period
		if (level >= LEVEL_STATISTICS) {
			recordedCount.incrementAndGet();
		}
	}

	/**
	 * Increments the routing count
	 */
	@Override
	public void incrementRoutingCount() {
		// For thread safety and simplicity, go direct to atomic counter rather than buffering for short period
		if (level >= LEVEL_STATISTICS) {
			routedCount.incrementAndGet();
		}
	}

	/**
	 * Register an observed request for recorded and/or routed.
	 *
	 * Thread safe.
	 *
	 * Also increments request count.
	 *
	 * @param recorded increments recorded count if true
	 * @param routed increments routed count if true
	 */
	@Override
	public void registerObservedRequest(boolean recorded, boolean routed) {
		if (level >= LEVEL_STATISTICS) {
			statsUpdateLock.lock();
			try {
				requestCount.incrementAndGet();
				if (recorded) {
					recordedCount.incrementAndGet();
				}
				if (routed) {
					routedCount.incrementAndGet();
				}
			} finally {
				statsUpdateLock.unlock();
			}
		}
	}

	/**
	 * Adds a resource that has been observed to a map.
	 *
	 * The resource will later be flatted and sent back to the server as a part of the observation report
	 *
	 * @param resource added
	 */
	@Override
	public void addObservedResource(Resource resource)
	{
		if (excludes != null && resource.shouldExclude(excludes)) {
			return;
		}
		resourcesUpdateLock.lock();
		try {
			// limit amount of resources uploaded if during interval a large number have accumulated
			if (resourcesMap.size() > ROUGH_MAX_RESOURCES_PER_INTERVAL) {
				// The size check runs under the shared lock, so several adders may pass it
				// together. The cap is therefore approximate: with 101 entries all later adds are
				// dropped, but concurrent threads that each saw 100 can all insert.
				return;
			}
			long currentTime = System.currentTimeMillis();
			// The incoming object's counters start at 1 so that, if putIfAbsent stores it, it
			// already represents this first sighting. If an entry already exists, that entry's
			// counters are incremented instead and this object is only used as the source of its
			// invocation and credentials.
			resource.getCounter().set(1);  //set as toJSONString is based on it
			resource.setLastSeen(currentTime);

			Resource.Invocation invocation = resource.getCurrentInvocation();
			invocation.getCounter().set(1);
			resource.putInvocationIfAbsent(invocation);          //resource is not shared, so safe

			// The flattened form is the key, so resources with the same flattened form merge into
			// one entry for the interval.
			Resource existing = resourcesMap.putIfAbsent(resource.flatten(), resource);
			if (existing != null) {
				existing.getCounter().incrementAndGet();
				existing.setLastSeen(currentTime);

				// A non-null result means the invocation was already recorded for this entry, so
				// its count is bumped. Null means this invocation was added and keeps its count of
				// 1.
				Resource.Invocation existingInvocation = existing.putInvocationIfAbsent(invocation);
				if (existingInvocation != null) {
					existingInvocation.getCounter().incrementAndGet();
				}
				existing.addCredentials(resource.getCredentials());
			}

		} finally {
			resourcesUpdateLock.unlock();
		}
	}

	Pattern getRTCPExcludesPattern(URI rtcpBaseURI) {
		String rtcps = rtcpBaseURI.toString();
		if (rtcps.endsWith("/")) {
			rtcps = rtcps.substring(0, rtcps.length()-1);
		}
		rtcps = rtcps.replace("http://", "");	//Note no need to replace twice, sometimes RTCP is on http, sometimes https
		rtcps = rtcps.replace("https://", "");		//no-op, if http replace has already been done
		String exp = "https?://\\Q" + rtcps + "\\E(?!/examples).*";
		return Pattern.compile(exp);
	}

	/**
	 * Runnable that posts the current aggregation of observations to the RTCP Server according to the required scheduling.
	 *
	 */
	private class Poster implements Runnable
	{
		/**
		 * This flag is only touched from the single scheduler thread, which is why it is not
		 * volatile.
		 */
		boolean communicationError = false;

		@Override
		public void run()
		{
			// Note that @context for resources are inserted near the start of the message, when we are not 100% sure
			// what the resources are. This sacrifices code readability to avoid creating an interim string, or to
			// copy roughly half the message.

			// Generate message inc. resources.
			String s = getMessagePayload();
			// The payload is built, and the counters and map are reset, before sendObservation
			// checks the level or the outcome. Data from a failed or level-0 interval is therefore
			// discarded, not retried.
			sendObservation(s, false);
		}

		private void sendObservation(String message, boolean forceNewToken) {
			if (getObservationLevel() == LEVEL_NONE) {
				return;
			}

			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				addHeaders(connection, forceNewToken);
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				if (connection instanceof HttpsURLConnection) {
					HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
					httpsConn.setSSLSocketFactory(sslSocketFactory);
					httpsConn.setHostnameVerifier(hostnameVerifier);
				}

				OutputStream os = connection.getOutputStream();

				byte[] bytes = message.getBytes("UTF-8");
				os.write(bytes);
				os.flush();
				os.close();

				boolean resendWithNewToken = false;
				int statusCode = connection.getResponseCode();  // This method does not throw an exception for failed requests

				// If the response is an auth failure, we may need to get a new token and resend this request.
				if (!forceNewToken && tokenHandler.accessTokenRejected(statusCode)) {
					// repost message and reconfigure connection with new token
					resendWithNewToken = true;
				}
				// Log the first failure only; otherwise the response code is not used.
				else if (statusCode >= 400 && !communicationError) {
					// communicationError means only the first failure in a run is logged. Any
					// non-error response clears it, so the next failure logs again.
					if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						logger.log(Level.ERROR, "Communication with server failed, security token is not valid (401 Unauthorized)");
					}
					else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
						logger.log(Level.ERROR, "Communication with server failed, action not permitted for this security token (403 Forbidden)");
					}
					else {
						logger.log(Level.ERROR, "Error received when posting observations to server - error code: " + statusCode);
					}
					communicationError = true;
				} else if (statusCode < 400) {
					communicationError = false;
				}

				// There may be multiple requests to this resource, so we really should be persisting the connection and
				// buffer, but doing this is non-trivial and there is not much to be gained in doing do at present.
				// In future we could perhaps allocate the buffer private to the thread in some way
				try {
					byte[] buffer = new byte[1024];
					// The body is drained and discarded. Read errors, including error-status
					// streams, are ignored here.
					InputStream in = connection.getInputStream();
					//noinspection StatementWithEmptyBody
					for (int bytesRead = in.read(buffer); bytesRead > 0; bytesRead = in.read(buffer)) {
					}
					in.close();
				} catch (Exception ex) {
					// Read the response stream from the server response, otherwise we may experience issues with
					// the connection being reused which may cause a different server connection than expected.
				}

				// Try the request again with a fresh token
				if (resendWithNewToken)
				{
					// The resend opens a new connection. This one is still disconnected by the
					// finally block after the recursive call returns.
					sendObservation(message, true);
				}
			}
			catch (ConnectException e) {
				// Record that we hit an issue but don't log an error, otherwise we will flood the log
				// when the server cannot be reached.
				if (!communicationError) {
					logger.log(Level.INFO, "Unable to post observation data. Communication with server has been interrupted");
					communicationError = true;
				}
			}
			catch (IOException e) {
				// If we get some problem reading the stream, we will try it again during the next time interval
				if (!communicationError) {
					logger.log(Level.ERROR, e, "IO Exception while posting observations to server");
				}
				communicationError = true;
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private void addHeaders (HttpURLConnection connection, boolean forceNewToken) throws IOException
		{
			connection.setRequestProperty("X-ClientVersion", Version.CURRENT_VERSION);
			connection.setRequestProperty("X-ProtocolVersion", ProtocolVersion.CURRENT_VERSION.toString());
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			tokenHandler.configureConnection(connection, forceNewToken);
		}
	}
	
// Visible for unit testing
	String getMessagePayload() {
		StringBuilder messageBuf = new StringBuilder();
		StringBuilder contextBuf = new StringBuilder();
		StringBuilder statsBuf = new StringBuilder();
		StringBuilder resourcesBuf = new StringBuilder();

		// Add the base as start of the context
		// Note that the resourcePropertyOrder is listed here in its entirety, not separately for each resource group
		contextBuf.append("\"@context\": {\"intercept\":\"http://jazz.net/ns/qm/rtcp/intercept#\", ")
			.append("\"intercept:resourcePropertyOrder\": {\"@type\": \"@id\", \"@container\": \"@list\"}");
		if (level > LEVEL_NONE) {
			int requests = 0;
			int recorded = 0;
			int routed = 0;

			statsConsumeLock.lock();
			try {
				// Extract statistics for last time interval, and reset counters for next interval
				requests = requestCount.getAndSet(0);
				recorded = recordedCount.getAndSet(0);
				routed = routedCount.getAndSet(0);
			} finally {
				statsConsumeLock.unlock();
			}
			statsBuf.append("\"intercept:statistics\":{");
			statsBuf.append("\"intercept:requests\":").append(requests);
			statsBuf.append(", \"intercept:recorded\":").append(recorded);
			statsBuf.append(", \"intercept:routed\":").append(routed);
			statsBuf.append("}");
		}

		// The map is cleared at every level. Below level 2 the collected resources are simply
		// dropped each interval.
		Collection<Resource> values = resourcesMap.values();
		Resource[] resources;
		resourcesConsumeLock.lock();
		try
		{
			resources = values.toArray(new Resource[values.size()]);    //avoid all possible shared memory issues

			// Extract resources for last time interval, and reset map ready for next interval.
			// There is a small window where countConsume locks update - a resource accessed at preciesly
			// this time will have its stat entry counted in the next interval against mow-created empty entry. Fixing
			// this would add complexity and performance overheads to a commonly called api.
			resourcesMap.clear();
		}
		finally
		{
			resourcesConsumeLock.unlock();
		}

		// Add Resources if enabled
		if (level >= LEVEL_RESOURCES) {

			// Separate out resources by type for performance considerations (makes it easier to eliminate dup
			// context info and avoid inclusion of context for all resources if not necessary)
			Map<String,List<Resource>> resTypes = new HashMap<String, List<Resource>>();
			for (Resource resource : resources) {
				String rt = resource.getResourceType();
				// Untyped resources are left out only when output is grouped by type. The
				// single-group path below sends the full array, including them.
				if (rt == null) {
					continue;
				}
				List<Resource> list = resTypes.get(rt);
				if (list == null) {
					list = new ArrayList<Resource>();
					resTypes.put(rt, list);
				}
				list.add(resource);
			}

			// A single set is shared across all groups, so each context alias is written once per
			// message even when several groups use it.
			Set<String> contexts = new HashSet<String>();

			// If there are several resource types, or if client has specified that we should
			// include resource type information, we output the resources grouped by type
			if (resTypes.size() > 1 || shouldAlwaysIncludeResourceType) {
				contextBuf.append(",\"intercept:resourceType\": {\"@type\" : \"@id\"}");
				boolean needComma = false;
				resourcesBuf.append("\"intercept:resourceGroup\":[");
				for (Map.Entry<String, List<Resource>> entry : resTypes.entrySet()) {
					if (needComma) resourcesBuf.append(",");
					resourcesBuf.append("{\"intercept:resourceType\":\"");
					resourcesBuf.append(entry.getKey());         //don't care about shared memory here
					resourcesBuf.append(":\", ");

					List<Resource> list = entry.getValue();
					addResourcesToMessage(list.toArray(new Resource[list.size()]),contextBuf, resourcesBuf, contexts);
					resourcesBuf.append("}");
					needComma = true;
				}
				resourcesBuf.append("]");

			}
			// The more common case (all resources are of the same type) uses a shortcut to reduce the size of the
			// payload and simplify processing at the server. The __resourceType__ and resourceGroup elements are
			// thus stripped out.
			else {
				addResourcesToMessage(resources,contextBuf, resourcesBuf, contexts);
			}
		}

		// The context is closed only after resources are added, because addResourcesToMessage
		// appends alias terms into contextBuf.
		contextBuf.append("}");

		messageBuf.append("{").append(contextBuf);
		// Append stats if present
		if (statsBuf.length() > 0) {
			messageBuf.append(", ").append(statsBuf);
		}

		// Append resources if present
		if (resourcesBuf.length() > 0) {
			messageBuf.append(", ").append(resourcesBuf);
		}
		messageBuf.append("}");
		return messageBuf.toString();
	}

	private void addResourcesToMessage(Resource[]resources,StringBuilder contextBuf, StringBuilder resourcesBuf, Set<String> contexts)
	{
		resourcesBuf.append("\"intercept:resourcePropertyOrder\":[");
		if ( resources.length > 0 )
		{
			Resource first = resources[0];
			// The property order is taken from the first resource only, so all resources in one
			// call are expected to share it.
			List<String> order = first.getPropertyOrder();
			if ( order != null ) {
				for (int p = 0; p < order.size(); p++) {
					if (p > 0)
						resourcesBuf.append(", ");
					resourcesBuf.append("\"").append(order.get(p)).append("\"");
				}
			}
		}
		resourcesBuf.append("], ");
		resourcesBuf.append("\"intercept:resource\":[");
		for (int i = 0; i < resources.length; i++) {
			// Append the context term aliases for this resource. These are not duplicated where
			// an alias is used by more than one resource.
			for (Map.Entry<String,String> entry : resources[i].getContextTermMappings().entrySet()) {
				String key = entry.getKey();
				if (!contexts.contains(key)) {
					contexts.add(key);
					contextBuf.append(", \"").append(key).append("\":\"").append(entry.getValue()).append("\"");
				}
			}
			if (i > 0) resourcesBuf.append(", ");
			resourcesBuf.append(resources[i].toJSONString(captureCredentials));
		}
		resourcesBuf.append("]");
	}

	private static class ObserverThreadFactory implements ThreadFactory
	{
		/**
		 * The counter is static, so thread names stay unique across every client in the JVM.
		 */
		private static final AtomicLong threadId = new AtomicLong(0);
		private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logger.log(Level.ERROR, e, "Un-caught exception from scheduled task thread: " + t.getName());
			}
		};
		private final ThreadFactory factory;

		public ObserverThreadFactory(final ThreadFactory factory) {
			this.factory = factory;
		}

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = factory.newThread(runnable);
			// Daemon threads keep the observer from blocking JVM exit.
			thread.setDaemon(true);
			//Have to re-set daemon flag after, in case is was "undaemoned" in factory above
			try
			{
				thread.setUncaughtExceptionHandler(handler);
				thread.setName("observer-thread-" + threadId.incrementAndGet());
			}
			catch(SecurityException e)
			{
			} //works if possible
			return thread;
		}
	}
}
