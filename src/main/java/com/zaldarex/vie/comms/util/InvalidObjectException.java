/*
 * Carries a failed object exchange as a checked exception that pairs a message with a response
 * body and an HTTP status code. The string constructors wrap text that could not be turned into an
 * object. The connection constructor builds its message from the status line and reads the error
 * body only when the server marks it as plain text.
 */
package com.zaldarex.vie.comms.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class InvalidObjectException extends Exception {
  
  private static final long serialVersionUID = 1L;
  private final String responseBody;
  /**
   * Stays 0 for both string constructors, because only the connection constructor sets it.
   */
  private int statusCode;
  
  public static final int TOO_MANY_AGENTS = 424;
  public static final int TOO_MANY_DOMAINS = 403;

  public InvalidObjectException(String xml) {
    super("Cannot create EMF Object from xml:");
    this.responseBody = xml;
  }
  
  public InvalidObjectException(String xml, Throwable t) {
    super("Cannot create EMF Object from xml:", t);
    this.responseBody = xml;
  }
  
  public InvalidObjectException(HttpURLConnection connection, int statusCode) throws IOException {
    super(createMessageFromConnection(connection));
    this.statusCode = statusCode;
    String contentType = connection.getContentType();
    
    // Any other content type leaves the body empty, so getMessage falls back to the status line
    // alone.
    if (contentType != null && contentType.startsWith("text/plain")) {
      BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
      String line;
      StringBuffer response = new StringBuffer();
      while ((line = rd.readLine()) != null) {
        response.append(line);
        response.append('\n');
      }
      rd.close();
      if (response.length() > 0) {
        // Removes the newline appended after the last line, so a two-line body "a" and "b" is kept
        // as "a\nb" with no trailing newline.
        response.deleteCharAt(response.length() - 1);
      }
      responseBody = response.toString();
    }
    else {
      responseBody = "";
    }
  }
  
  private static String createMessageFromConnection(HttpURLConnection connection) throws IOException {
    StringBuilder sb = new StringBuilder();
    try{
      // If the status cannot be read, the exception text replaces the usual "code reason" form,
      // such as "404 Not Found".
      int responseCode = connection.getResponseCode();
      sb.append(responseCode);
      if(connection.getResponseMessage() != null) {
        sb.append(" ");
        sb.append(connection.getResponseMessage());  
      }
    }catch(IOException e){
      sb.append(e.getMessage());
    }
    return sb.toString();
 }

  public String getResponseBody() {
    return responseBody;
  }
  
  public int getStatusCode() {
    return statusCode;
  }
  
  public String getMessage() {
    // A body of "busy" with message "503 Service Unavailable" gives "busy (503 Service
    // Unavailable)".
    if (getResponseBody() == null || "".equals(getResponseBody()))
      return super.getMessage();
    else
      return getResponseBody() + " (" + super.getMessage() + ")";  
  }

}
