/*
 * Bundles several throwables into one checked exception. Factories either copy a collection or
 * flatten nested instances, and the message and cause are built from that list.
 */
package com.zaldarex.vie.comms.proxy.util;

import java.util.ArrayList;
import java.util.Collection;

public class FlushRuleBaseControllerException extends Exception {

  private static final long serialVersionUID = 1L;

  protected final Collection<Throwable> exceptions;

  private FlushRuleBaseControllerException(Collection<Throwable> exceptions) {
    this.exceptions = exceptions;
  }

  public static FlushRuleBaseControllerException fromThrowables(Collection<Throwable> exceptions) {
    // Copies into a new list, so later changes to the caller's collection don't alter this
    // exception.
    return new FlushRuleBaseControllerException(new ArrayList<Throwable>(exceptions));
  }

  public static FlushRuleBaseControllerException fromFlushRuleBaseControllerExceptions(Collection<FlushRuleBaseControllerException> exceptions) {
    ArrayList<Throwable> throwables = new ArrayList<Throwable>(exceptions.size());
    for (FlushRuleBaseControllerException exception : exceptions) {
      // Flattens one level: each nested instance adds its own throwables, in iteration order.
      throwables.addAll(exception.getExceptions());
    }
    return new FlushRuleBaseControllerException(throwables);
  }

  public Collection<Throwable> getExceptions() {
    return exceptions;
  }

  @Override
  public String getMessage() {
    StringBuilder builder = new StringBuilder();
    for (Throwable exception : exceptions) {
      builder.append(exception.getMessage());
      // Every message gets a trailing separator, so messages a and b give "a; b; ", and an empty
      // list gives "".
      builder.append("; ");
    }
    return builder.toString();
  }

  @Override
  public Throwable getCause() {
    if (exceptions.size() == 1) {
      return exceptions.iterator().next();
    }
    else {
      return super.getCause();
    }
  }
}
