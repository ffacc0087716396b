/*
 * Contract for sending recorded events with their host, type, stack trace, user and context, and
 * for updating recorder names.
 */
package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RecordedEventDispatcher {
  public void updateRecorders(Set<String> recorderNames);

  public void send(String host, String type, Proxy.RecordedEvent recordedEvent, List<String> stackTrace,
      String user, Map<String, String> context);
}
