/*
 * Creates a new thread with default settings for each task.
 */
package com.zaldarex.vie.comms.util;

import java.util.concurrent.ThreadFactory;

public class PlainThreadFactory implements ThreadFactory {

  @Override
  public Thread newThread(Runnable r) {
    return new Thread(r);
  }

}
