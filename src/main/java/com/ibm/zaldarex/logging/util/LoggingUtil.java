package com.ibm.zaldarex.logging.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

public class LoggingUtil {

    /**
     * Maps each suppression key to the time, in epoch millis, until which its messages are
     * suppressed.
     */
    private static final ConcurrentHashMap<String, Long> LOG_SUPPRESSION_TIMES = new ConcurrentHashMap<String, Long>();
    
    
    public static String getStackTraceAsString(Throwable th) {
        StringWriter stringWriter = new StringWriter();
        th.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
    
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
    
    public static String defaultIfEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }
    
    /**
     * Matching ignores case; a null or unmatched value yields the default.
     */
    public static <T extends Enum<T>> T defaultIfNotEnumValue(String value, T defaultValue) {
        T[] allValues = defaultValue.getDeclaringClass().getEnumConstants(); 
        for(T enumValue : allValues) {
            if(enumValue.name().equalsIgnoreCase(value)) {
                return enumValue;
            }
        }
        
        return defaultValue;
    }
    
    
    /**
     * Fills s up to the padding's length with the padding's tail: "ab" with "-----" gives "ab---".
     * Strings at least as long as the padding come back unchanged.
     */
    public static String padRight(String s, String padding) {
        int length = s.length();
        if (length < padding.length()) {
            StringBuilder sb = new StringBuilder(s);
            sb.append(padding, length, padding.length());
            return sb.toString();
        }
        return s;
    }
    
    /** Determines whether a suppressable message should be logged, with a per-key
     * suppression management.
     * <pre> e.g.
     *   if(LoggingUtil.shouldLogSuppressableMessage("Some message key", 60000L)) {
     *        // do the logging
     *   }
     * </pre>
     * 
     * @param suppressionKey - a unique key for which log suppression checking should be preformed
     * @param suppressionTimeOffsetMillis - log suppression time in milliseconds
     * 
     * @return true if the 'log suppression time' for this key has passed, otherwise false.
     */
    public static boolean shouldLogSuppressableMessage(String suppressionKey, long suppressionTimeOffsetMillis) {
        long now = System.currentTimeMillis();
        Long supressionEnd = LOG_SUPPRESSION_TIMES.get(suppressionKey);
        // The end time itself still counts as suppressed; only a strictly later call may log.
        if (supressionEnd == null || supressionEnd < now) {
            // E.g. now 1,000 and offset 60,000 suppress the key until 61,000.
            Long newSupressionEnd = Long.valueOf(now + suppressionTimeOffsetMillis);
            Long existing = LOG_SUPPRESSION_TIMES.put(suppressionKey, newSupressionEnd);
            
            // Only the caller whose put replaced the value it had read gets to log
            if(existing == null || (supressionEnd != null && existing.longValue()==supressionEnd.longValue())) {
                return true;
            }
        }
        return false;
    }


    /** Clear any suppression timer for the specified key.
     * 
     *  @param suppressionKeys A list of surpression keys to clear the suppression timers for.
     *  
     *  @return true if this call had the effect of changing the state of the suppression key
     */
    public static boolean endSuppression(String... suppressionKeys) {
        boolean wasSuppressed = false;
        for (String suppressionKey : suppressionKeys) {
            // Only the call whose remove finds a value reports a change. A null key throws
            // NullPointerException, since ConcurrentHashMap rejects null keys.
            if(LOG_SUPPRESSION_TIMES.get(suppressionKey) != null) {
                Long l = LOG_SUPPRESSION_TIMES.remove(suppressionKey);
                if(l!=null) {
                    wasSuppressed = true;
                }
            }
        }
        return wasSuppressed;
    }

    static void clearLogSuppressionMap() {
        LOG_SUPPRESSION_TIMES.clear();
    }
    
}
