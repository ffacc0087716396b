/*
 * Levels and entry points through which request code reports observations; the levels are ordered
 * so a check such as level >= LEVEL_STATISTICS includes higher levels.
 */
package com.zaldarex.vie.comms.observation;

public interface ObservationRecorder {
    public static final int LEVEL_NONE =  0;
    public static final int LEVEL_STATISTICS =  1;
    public static final int LEVEL_RESOURCES =  2;
    /**
     * Equals 3, so it passes every level check.
     */
    public static final int LEVEL_ALL =  LEVEL_STATISTICS | LEVEL_RESOURCES;
    int getObservationLevel();
    void registerObservedRequest(boolean recorded, boolean routed);
    void incrementRequestCount();
    void incrementRecordedCount();
    void incrementRoutingCount();
    void addObservedResource(Resource resource);
}
