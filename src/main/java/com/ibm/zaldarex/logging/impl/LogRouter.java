package com.ibm.zaldarex.logging.impl;

import com.ibm.zaldarex.logging.Level;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Routes log events to all appenders configured to output at the event's level or higher.
 * 
 */
public class LogRouter {
  
  // Provide means of dispatching log events to appenders
  private static interface DispatchStrategy {
    void dispatchEvent(Iterable<LogAppender> appenders, LogEvent event);
  }
  
  
  /**
   * One lock is shared by all callers of this dispatcher instance, serialising output across
   * threads.
   */
  private static class SynchronizedDispatch implements DispatchStrategy {
    @Override
    public synchronized void dispatchEvent(Iterable<LogAppender> appenders, LogEvent event) {
      // This entire method is synchronized to avoid situations where multiple threads can cause logging events to be interleaved in the log files (multiple
      // console outputs can cause similar problems)
      doDispatch(appenders, event);
    }
  }
  
  // use a single background thread to dispatch all log add events
  // this saves locking threads, but means that log events will not be
  // written to log file immediately
  private static class SharedThreadDispatch implements DispatchStrategy {
    // background thread dispatch
    private static Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r) {
        final Thread ret = new Thread(r, "shared-logging-thread");
        ret.setDaemon(true);
        return ret;
      }
    });
    
    @Override
    public void dispatchEvent(final Iterable<LogAppender> appenders, final LogEvent event) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          doDispatch(appenders, event);
        }
      });
    }
    
  }
  
  /**
   * The "com.ibm.zaldarex.logging.dispatch" property picks the strategy; only "shared-thread" in
   * any case selects the background thread, anything else is synchronized.
   */
  private static DispatchStrategy createDispatchStrategy() {
    final String strat = System.getProperty("com.ibm.zaldarex.logging.dispatch", "synchronized");

    if (strat.toLowerCase().equals("shared-thread")) {
      return new SharedThreadDispatch();
    } else {
      return new SynchronizedDispatch();
    }
  }

  private Level maxLogLevel = Level.ERROR;
  private final List<LogAppender> appenders;
  private final DispatchStrategy dispatcher = createDispatchStrategy();
  
  LogRouter(List<LogAppender> appenders) {
    this.appenders = appenders;
    updateMaxLogLevel();
    // The creation message is written directly, bypassing the level check and dispatcher, so each
    // appender's own filter alone decides whether it appears.
    doDispatch(appenders, createRouterCreatedLogMessage());
  }

  void logEvent(LogEvent evt) {
    // Filters first so dispatch, possibly on another thread, only reaches appenders that will
    // accept the event, and nothing is queued when none will.
    final List<LogAppender> relevantAppenders = new ArrayList<LogAppender>();    
    for (final LogAppender next : appenders) {
      if (next.isLoggable(evt)) {
        relevantAppenders.add(next);
      }
    }    
    if (! relevantAppenders.isEmpty()) {
      dispatcher.dispatchEvent(relevantAppenders, evt);
    }
  }
  
  private static void doDispatch(Iterable<LogAppender> appenders, LogEvent event) {
    for (final LogAppender next : appenders) {
      next.logEvent(event);
    }
  }

  /**
   * The result is never below ERROR; it must be recomputed after any appender's level changes or
   * accepts() goes stale.
   */
  void updateMaxLogLevel() {
    Level level = Level.ERROR;

    for (final LogAppender appender : appenders) {
      if (appender.getLevel().above(level)) {
        level = appender.getLevel();
      }
    }

    maxLogLevel = level;
  }

  public boolean accepts(Level level) {
    // A level is accepted when at least one appender would take it, judged by the highest appender
    // level.
    return !level.above(maxLogLevel);
  }
  
  private LogEvent createRouterCreatedLogMessage() {
    final String msg = MessageFormat.format("LogRouter created with dispatcher: {0}", dispatcher.getClass().getName());
    return new LogEvent(getClass().getName(), Level.DEBUG, msg, Collections.<String, String>emptyMap(), System.currentTimeMillis());
  }

}
