package com.zaldarex.proxy.http.recording;

import com.zaldarex.proxy.http.condition.Condition;
import com.zaldarex.proxy.http.condition.RequestMatcher;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the current recording configuration for the HTTP proxy.
 * 
 */
public class RecordingConfiguration {

	/**
	 * The debug level is read once when the class loads, so later changes to the level do not
	 * affect the debug logging in this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RecordingConfiguration.class);
	private static final boolean LOG_DEBUG = logger.isDebugEnabled();
	
	/**
	 * All rules, keyed by their condition.  Incoming requests are matched against these rules.
	 * For every rule matched, the configured activity(ies) will receive a recorded event.
	 */
	private final Map<Condition, Rule> rules = new HashMap<Condition, Rule>();

	/**
	 * All distinct URIs (endpoints for activities) used by the configured rules.
	 */
	private final Set<String> uris = new HashSet<String>();
	
	/**
	 * Rules are keyed by condition, so a repeated condition adds another activity to the existing
	 * rule instead of creating a new one. Adding the same activity twice stores it twice, and its
	 * ID is then listed twice by lookup.
	 */
	public void addRule(Condition condition, String activityId, String uri) {
		Rule rule = rules.get(condition);
		if (rule == null) {
			rules.put(condition, rule = new Rule(condition));
		}
		rule.addActivity(activityId, uri);
		uris.add(uri);
	}

	/**
	 * Evaluates the request matcher against all configured rules.  For each rule that is matched, the activity
	 * attachments for that rule are gathered up and returned.  All rules are checked before returning in case more
	 * than one rule is applicable.  This facilitates recording, for example, to a host generic activity as well as a
	 * more specifically scoped one.
	 * 
	 * @param matcher
	 *            Matcher instance that tests the incoming request against a rule condition.
	 * @return A Map where the key is the URI to send the recorded event to and the value is the list of IDs of the
	 *         activities to send the recorded event to.
	 * 
	 */
	public Map<String, List<String>> lookup(RequestMatcher matcher) {
		// Every rule is checked, so the result merges the activities of all matching rules. It is
		// empty, never null, when nothing matches.
		final Map<String, List<String>> recorders = new HashMap<String, List<String>>();
		for (Rule rule : rules.values()) {
			if (rule.matchedBy(matcher)) {
				for (Activity activity : rule.getActivities()) {
					mapToList(activity.getURI(), activity.getId(), recorders);
				}
				if (LOG_DEBUG) {
					logger.log(Level.DEBUG, "Rule condition matched. Continuing to check other rules.");
				}
			} else {
				if (LOG_DEBUG) {
					logger.log(Level.DEBUG, "Rule condition failed. Trying next rule.");
				}
			}
		}
		if (LOG_DEBUG) {
			if (recorders.isEmpty()) {
				logger.log(Level.DEBUG, "No more rules to try. No match found for request.");
			} else {
				logger.log(Level.DEBUG, "No more rules to try.");
			}
		}
		return recorders;
	}

	/**
	 * Return the set of activity endpoint URIs.
	 * 
	 * @return A copy of all of the distinct URIs used by the recording configuration.
	 */
	public Set<String> getDistinctUris() {
		// The copy lets callers use the set after the configuration is replaced or changed.
		return new HashSet<String>(uris);
	}

	/**
	 * Appends a value to the list for a key, creating the list on first use; duplicate values are
	 * kept.
	 */
	private static <K,V> void mapToList(K key, V value, Map<K, List<V>> map) {
		List<V> values = map.get(key);
		if (values == null) {
			map.put(key, values = new ArrayList<V>());
		}
		values.add(value);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RecordingConfiguration:");
		for (Rule rule : rules.values()) {
			sb.append('\n');
			sb.append(rule);
		}
		return sb.toString();
	}

	/**
	 * The condition and the activities, in the order they were added, that are notified when the
	 * condition matches.
	 */
	private class Rule {
		private final Condition condition;
		private final List<Activity> activities = new ArrayList<Activity>();
		
		public Rule(Condition condition) {
			this.condition = condition;
		}
		
		public Condition getCondition() {
			return condition;
		}

		public void addActivity(String id, String uri) {
			activities.add(new Activity(id, uri));
		}

		public List<Activity> getActivities() {
			return activities;
		}
		
		public boolean matchedBy(RequestMatcher matcher) {
			return condition.matchedBy(matcher);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("  Recording rule condition: ");
			sb.append(condition);
			sb.append("\n  For activities:");
			for (Activity activity : activities) {
				sb.append("\n    ");
				sb.append(activity);
			}
			return sb.toString();
		}
	}

	private class Activity {
		private final String id;
		private final String uri;
		
		public Activity(String id, String uri) {
			this.id = id;
			this.uri = uri;
		}

		public String getId() {
			return id;
		}

		public String getURI() {
			return uri;
		}
		
		@Override
		public String toString() {
			return "Activity [id=" + id + ", uri=" + uri + "]";
		}
		
	}
}
