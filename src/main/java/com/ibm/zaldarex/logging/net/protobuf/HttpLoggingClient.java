/*
 * Posts a batch of log events over HTTP as one length-delimited protobuf LogEventSet. A client
 * gets either a fixed URL or a base URL plus an endpoint. The base value "auto" puts off building
 * the URL until each post, which joins the log manager's RTCP URL with the endpoint. post
 * serializes the batch through LogEventMessageFactory, writes the body and reads the status. It
 * turns an HTTP error status, an unknown host or a refused connection into an IOException for the
 * caller.
 */
package com.ibm.zaldarex.logging.net.protobuf;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.impl.LogEvent;
import com.ibm.zaldarex.logging.impl.LogManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Send log events as delimited protobuf messages to a http endpoint
 *
 */
public class HttpLoggingClient {
  private static Logger logger = LogManager.getInternalLogger();
  private URL url = null;
  private boolean automaticURLResolution = false;
  /**
   * Suffix appended to the base URL; it is empty when the full URL is given directly.
   */
  private final String loggingEndpoint  ;

  public HttpLoggingClient (URL url) {
    this.url = url;
    this.loggingEndpoint = "";
  }

  public HttpLoggingClient (String baseURL, String loggingEndpoint) {
    this.loggingEndpoint = loggingEndpoint;
    // "auto" builds no URL here; post resolves one from the log manager on each call instead.
    if ("auto".equals(baseURL)) {
      automaticURLResolution = true;
    } else {
      try {
        this.url = new URL(baseURL + this.loggingEndpoint);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
  }

  public void post(List<LogEvent> events) throws IOException {

    if (automaticURLResolution) {
      String rtcpUrl = LogManager.getLogManager().getRTCPUrl();
      // An empty RTCP URL keeps the last resolved url, which stays null until a non-empty one has
      // been seen.
      if (! "".equals(rtcpUrl)) {
        this.url = new URL(rtcpUrl + loggingEndpoint);
      }
    }

    if (this.url == null) {
      throw new ConnectException("Server URL missing");
    }
    HttpURLConnection connection = null;
    try {
      logger.log(Level.DEBUG, "POSTing to %s", url);

      // Proxy.NO_PROXY makes the request bypass any system proxy settings.
      connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
      connection.setRequestMethod("POST");
      addStandardHeaders(connection);

      connection.setUseCaches(false);
      connection.setDoInput(true);
      connection.setDoOutput(true);

      //Send request
      OutputStream os = connection.getOutputStream();
      LogEventMessages.LogEventSet outgoingEvents = LogEventMessageFactory.createMessageSet(events);
      // The loop runs only when debug is enabled and counts the non-null entries for the log
      // message.
      if (logger.isDebugEnabled()) {
        int count = 0;
        for (LogEvent next : events) {
          if (next != null) {
            ++count;
          }
        }
        logger.log(Level.DEBUG,"Sending %s events", count);
      }

      outgoingEvents.writeDelimitedTo(os);
      os.flush();
      os.close();
      // Reading the response code completes the exchange. An error status is thrown, so the caller
      // keeps the events.
      int statusCode = connection.getResponseCode();
      logger.log(Level.DEBUG, "POST Status code: " + statusCode);

      // For example, a 404 or 500 becomes an IOException that carries both the code and the
      // server's message.
      if (statusCode >= 400) {
        logger.log(Level.DEBUG, "Remote logging HTTP Error : %s",connection.getResponseMessage());
        throw new IOException(String.format("Remote logging HTTP Error : %s %s", statusCode, connection.getResponseMessage()));
      }

    } catch (UnknownHostException e) {
      throw new IOException(String.format("unknown host: %s", url.getHost()));
    } catch (ConnectException e) {
      // Rethrown with host and port; getPort gives -1 when the URL has no explicit port.
      throw new ConnectException(String.format("connection refused to %s:%s", url.getHost(), url.getPort()));
    }
    finally {
      if (connection != null) {
        // Runs on success and on every failure path, so the connection is released either way.
        connection.disconnect();
      }
    }

  }


  private void addStandardHeaders(HttpURLConnection connection) {
    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
    connection.setRequestProperty("Accept", "text/plain; charset=utf-8");
  }


}
