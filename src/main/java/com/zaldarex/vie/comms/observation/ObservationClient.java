/*
 * Collects request statistics and observed resources from any thread and, on a single background
 * daemon thread, periodically posts them as one JSON document over HTTP. Producers call
 * registerObservedRequest, the increment methods and addObservedResource. Poster calls
 * getMessagePayload, which drains the counters and the resource map, then sends the result to the
 * URL given to setURL. Two read/write locks let many producers update at once, while a drain takes
 * the write lock so no update lands between reading and resetting. The current level decides what
 * is gathered and what is sent.
 */
package com.zaldarex.vie.comms.observation;

import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;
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
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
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

public class ObservationClient implements ObservationRecorder {

    static final Logger logger = LoggerFactory.getLogger(ObservationClient.class);

    /**
     * Soft cap on distinct resources per interval; concurrent adders can each pass the size check,
     * so the map may end up a little larger.
     */
    private static final int ROUGH_MAX_RESOURCES_PER_INTERVAL = 100;
    private static final int INITIAL_DELAY = 10;
    private static final int UPDATE_INTERVAL = 30;

    /**
     * Volatile so a level change made on a caller thread is seen by the poster thread on its next
     * run.
     */
    private volatile int level = LEVEL_NONE;
    
    /**
     * Producers hold the read lock, so they never block each other; the drain holds the write
     * lock, so the three counters are read and zeroed as one consistent snapshot.
     */
    private final ReentrantReadWriteLock statsLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock statsUpdateLock = statsLock.readLock();
    private final ReentrantReadWriteLock.WriteLock statsConsumeLock = statsLock.writeLock();

    /**
     * The same scheme for the resource map: the write lock makes copying the map and clearing it
     * one step, so a resource added in between is not lost.
     */
    private final ReentrantReadWriteLock resourcesLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock resourcesUpdateLock = resourcesLock.readLock();
    private final ReentrantReadWriteLock.WriteLock resourcesConsumeLock = resourcesLock.writeLock();
    
    private final AtomicInteger requestCount = new AtomicInteger();
    private final AtomicInteger recordedCount = new AtomicInteger();
    private final AtomicInteger routedCount = new AtomicInteger();

    private final ConcurrentHashMap<String, Resource> resourcesMap = new ConcurrentHashMap<String, Resource>();
    
    private final ScheduledExecutorService scheduledExecutorService;
    
    /**
     * Must be set before the first scheduled run, which happens INITIAL_DELAY seconds after start.
     */
    private URL url;

    private final Poster poster;
    private final ObjectCommunicatorImpl.SecurityToken securityToken;
    
    private final Map<String, Pattern> excludes;
    
    /**
     * No security token, level LEVEL_NONE and no exclusion patterns.
     */
    public ObservationClient(ThreadFactory factory) {
        this(factory, null, 0, null);
    }

    public ObservationClient(ThreadFactory factory, ObjectCommunicatorImpl.SecurityToken securityToken, 
            int initialObservationLevel, Map<String, Pattern> excludes) {
        this.securityToken = securityToken;
        setObservationLevel(initialObservationLevel);
        scheduledExecutorService = Executors.newScheduledThreadPool(1, new ObserverThreadFactory(factory));
        poster = new Poster();
        this.excludes = excludes;
    }
    
    /**
     * First post 10 seconds after this call, then 30 seconds after each run ends, since the delay
     * is fixed rather than the rate. Calling it again schedules a second poster.
     */
    public void start() {  
        scheduledExecutorService.scheduleWithFixedDelay(poster, INITIAL_DELAY, UPDATE_INTERVAL, TimeUnit.SECONDS);
    }
    
    /**
     * Interrupts a running post; the executor cannot be started again afterwards.
     */
    public void stop() {
        scheduledExecutorService.shutdownNow();
    }

    public void setURL(URL url) {
        this.url = url;
    }
    
    public void setObservationLevel(int level){
        this.level  = level;
    }
    
    public int getObservationLevel() {
        return level;
    }

    /**
     * These single increments skip statsUpdateLock, unlike registerObservedRequest.
     */
    public void incrementRequestCount() {
        if (level >= LEVEL_STATISTICS) {
            requestCount.incrementAndGet();
        }
    }
    
    public void incrementRecordedCount() {
        if (level >= LEVEL_STATISTICS) {
            recordedCount.incrementAndGet();
        }
    }

    public void incrementRoutingCount() {
        if (level >= LEVEL_STATISTICS) {
            routedCount.incrementAndGet();
        }
    }

    /**
     * Counts one request under the shared read lock, so a drain never sees the request counted
     * without its recorded or routed flags.
     */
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
     * Merges repeats by their flatten key: the first copy is stored with count 1 and later copies
     * only bump its counter. For example, three adds with equal key values leave one entry with
     * count 3. Resources arriving once the map holds more than 100 entries are dropped until the
     * next drain.
     */
    public void addObservedResource(Resource resource) {
        if (excludes != null && resource.shouldExclude(excludes) ) {
            return;
        }
        
        resourcesUpdateLock.lock();
        try {
            if (resourcesMap.size() > ROUGH_MAX_RESOURCES_PER_INTERVAL) {
                return;
            }
            
            // Reset before insertion so a resource object that was stored before starts again at
            // 1.
            resource.getCounter().set(1);
            Resource existing = resourcesMap.putIfAbsent(resource.flatten(), resource);
            if (existing != null) {
                existing.getCounter().incrementAndGet();
            }
        } finally {
            resourcesUpdateLock.unlock();
        }
    }
    
    String getMessagePayload() {
        StringBuilder messageBuf = new StringBuilder();
        StringBuilder contextBuf = new StringBuilder();
        StringBuilder statsBuf = new StringBuilder();
        StringBuilder resourcesBuf = new StringBuilder();
        
        contextBuf
             .append("\"@context\": {\"intercept\":\"http://jazz.net/ns/qm/rtcp/intercept#\", ")
             .append("\"intercept:resourcePropertyOrder\": {\"@type\": \"@id\", \"@container\": \"@list\"}");
            
        if (level > LEVEL_NONE) {
            // Example: after 5 requests, 2 recorded and none routed, this yields
            // "intercept:statistics":{"intercept:requests":5, "intercept:recorded":2,
            // "intercept:routed":0} and all three counters are back at 0.
            int requests = 0, recorded = 0, routed = 0;
            statsConsumeLock.lock();
            try {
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
        
        if (level >= LEVEL_RESOURCES) {
                      
            // values() is a live view, so it is copied to an array under the write lock before
            // clearing.
            Collection<Resource> values = resourcesMap.values();
            Resource[] resources;
            resourcesConsumeLock.lock();
            try {
                resources = values.toArray(new Resource[values.size()]);
                resourcesMap.clear();
            } finally {
                resourcesConsumeLock.unlock();
            }
            
            // Prefixes already written to the context, so each prefix appears once and the first
            // resource that maps it decides its namespace.
            Set<String> contexts = new HashSet<String>();
        
                    
            resourcesBuf.append("\"intercept:resourcePropertyOrder\":[");
            // The property order is taken from the first resource only; when nothing was collected
            // the list is written empty.
            if (resources.length > 0) {
                Resource first = resources[0];
                List<String> order = first.getPropertyOrder();
                if (order != null) {
                    for (int i = 0; i < order.size(); i++) {
                        if (i > 0) {
                            resourcesBuf.append(", ");
                        }
                        resourcesBuf.append("\"").append(order.get(i)).append("\"");
                            
                    }
                }
            }
            resourcesBuf.append("], ");
                    
            resourcesBuf.append("\"intercept:resource\":[");
                        
            for (int i = 0; i < resources.length; i++) {
                for (Map.Entry<String, String> entry : resources[i].getContextTermMappings().entrySet()) {
                    String key = entry.getKey();
                    if (!contexts.contains(key)) {
                        contexts.add(key);
                        contextBuf.append(", \"").append(key).append("\":\"").append(entry.getValue()).append("\"");
                    }
                }
                         
                if (i > 0) {
                    resourcesBuf.append(", ");
                }
                resourcesBuf.append(resources[i].toJSONString());
            }
                    
            resourcesBuf.append("]");
        }
        
        contextBuf.append("}");

        // A section is joined with a comma only when it was built, so the output stays valid JSON
        // at every level.
        messageBuf.append("{").append(contextBuf);
        if (statsBuf.length() > 0) {
            messageBuf.append(", ").append(statsBuf);
        }
        if (resourcesBuf.length() > 0) {
            messageBuf.append(", ").append(resourcesBuf);
        }
        messageBuf.append("}");
        
        
        
        
        return messageBuf.toString();
    }
    
  
    /**
     * Runs on the scheduler thread; communicationError is only touched there, and it makes a run
     * of failures log once until a post succeeds again.
     */
    private class Poster implements Runnable {
        
        boolean communicationError = false;
        
        @Override
        public void run() {
            // Building the payload comes first because it drains the counters and resources; a
            // level of LEVEL_NONE read afterwards skips the network work.
            String payload = getMessagePayload();
            if (getObservationLevel() == LEVEL_NONE) {
                return;
            }
            HttpURLConnection connection = null;
            try {
                // NO_PROXY connects directly, ignoring any proxy configured for the JVM.
                connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
                connection.setRequestMethod("POST");
    
                addHeaders(connection);
    
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                OutputStream os = connection.getOutputStream();
                byte[] bytes = payload.getBytes("UTF-8");
                os.write(bytes);
                os.flush();
                os.close();
                int statusCode = connection.getResponseCode();
                // A 4xx or 5xx status is logged only on the first failure in a row; any status
                // below 400 clears the flag.
                if (statusCode >= 400 && !communicationError) {
                    // Error
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        logger.log(Level.ERROR, "Communication with RTCP failed, security token is not valid (401 Unauthorized)");
                    } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        logger.log(Level.ERROR, "Communication with RTCP failed, action not permitted for this security token (403 Forbidden)");
                    } else {
                        logger.log(Level.ERROR, "Error received when posting observations to RTCP - error code: " + statusCode);
                    }
                    
                    communicationError = true;
                } else if (statusCode < 400) {
                    communicationError = false;
                }
                // Reads and discards the response body; any failure here, including the
                // IOException that getInputStream throws for error statuses, is ignored.
                try {
                    byte [] buffer = new byte[1024];
                    int read;
                    InputStream in = connection.getInputStream();
                    
                    read = in.read(buffer);
                    while (read > 0) {
                        read = in.read(buffer);
                    }
                    in.close();
                } catch (Exception e) {};
            } catch (ConnectException e) {
                if (!communicationError) {
                    logger.log(Level.INFO, "Unable to post observation data. Communication with RTCP has been interrupted");
                    communicationError = true;
                }
            } catch (IOException e) {
                if (!communicationError) {
                    logger.log(Level.ERROR, e, "IO Exception while posting observations to RTCP");
                }
                communicationError = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        
        /**
         * Sends the client and protocol versions, the JSON content type and, when a token string
         * is present, the session token as the Authorization header.
         */
        private void addHeaders(HttpURLConnection connection) {
            
            connection.setRequestProperty("X-ClientVersion", Version.CURRENT_VERSION);
            connection.setRequestProperty("X-ProtocolVersion", ProtocolVersion.CURRENT_VERSION.toString());
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); //$NON-NLS-1$
            if (securityToken != null && securityToken.securityToken != null) {
                connection.setRequestProperty("Authorization", "X-Jazz-Session " + securityToken.securityToken); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Wraps the supplied factory so scheduler threads are daemons, which do not keep the JVM
     * alive, and log uncaught exceptions.
     */
    static class ObserverThreadFactory implements ThreadFactory {

        /**
         * Static, so thread numbers keep rising across every ObservationClient in the JVM.
         */
        private static final AtomicLong threadId = new AtomicLong(0);

        private final ThreadFactory factory;

        private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.log(Level.ERROR, e, "Un-caught exception from scheduled task thread: " + t.getName());
            }
        };

        public ObserverThreadFactory(ThreadFactory factory) {
            this.factory = factory;
        }

        @Override
        public Thread newThread(Runnable r) {

            Thread thread = factory.newThread(r);
            thread.setDaemon(true);
            try {
                thread.setUncaughtExceptionHandler(handler);
                thread.setName("observer-thread-" + threadId.incrementAndGet());
            } catch (SecurityException e) {
                // ignore
            }
            return thread;
        }

    }    
    
}
