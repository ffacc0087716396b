/*
 * Base for one observed resource: a set of string properties, namespace prefixes for the JSON
 * context, and a counter the client uses to merge repeats. Subclasses supply the property order
 * that shapes the merge key and the first resource's order list.
 */
package com.zaldarex.vie.comms.observation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public abstract class Resource {
    
    /**
     * Plain HashMaps with no synchronization; a resource is expected to be filled in before it is
     * handed to addObservedResource.
     */
    private final Map<String, String> properties = new HashMap<String, String>();
    private final Map<String, String> contextTerms = new HashMap<String, String>();
    
    private final AtomicInteger counter = new AtomicInteger();
    
    protected abstract List<String> getPropertyOrder();
    
    public final void addProperty(String name, String value) {
        properties.put(name, value);
    }
      
    public final void addContextTermMapping(String prefix, String namespace) {
        contextTerms.put(prefix, namespace);
    }
    
    public final Map<String, String> getProperties() {
        return properties;
    }

    public final Map<String, String> getContextTermMappings() {
        return contextTerms;
    }

    public final AtomicInteger getCounter() {
        return counter;
    }
    
    /**
     * Joins the values of the ordered properties with a trailing "|" each. For order [a, b] with
     * a=x and b=y the key is "x|y|"; a missing property gives "null|". A null order gives "", so
     * all such resources share one map entry.
     */
    public final String flatten() {
        StringBuilder sb = new StringBuilder();
        if (getPropertyOrder() == null) {
            return "";
        }
        for (String s : getPropertyOrder()) {
            sb.append(properties.get(s)).append("|");
        }
        return sb.toString();
    }
    
    /**
     * Properties appear in HashMap iteration order, followed by the count. For example, a single
     * property a=x with count 2 gives {"a":"x", "intercept:count":2}.
     */
    public String toJSONString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        boolean hasProperty = false;
        for (Map.Entry<String,String> entry : properties.entrySet()) {
            if (hasProperty) {
                sb.append(", ");
            }
            sb.append("\"").append(entry.getKey()).append("\":\"");
                sb.append(entry.getValue()).append("\"");
            hasProperty = true;
        }
        if (hasProperty) {
            sb.append(", ");
        }
        sb.append("\"intercept:count\":").append(counter.get()).append("}");
       
        return sb.toString();
    }
    
    /**
     * Keeps every resource by default; a subclass can override it to match its properties against
     * the patterns.
     */
    public boolean shouldExclude(Map<String, Pattern> excludes) {
        return false;
    }
    
}
