/*
 * Sends a batch of log events to a remote HTTP endpoint as one length-delimited protobuf set built
 * by LogEventMessageFactory. The target URL is either fixed when the client is built, or, in
 * "auto" mode, rebuilt on each post from the log manager's RTCP URL plus the endpoint path. Each
 * post opens, uses and disconnects its own connection. It turns HTTP status codes of 400 or more,
 * unknown hosts and refused connections into IOExceptions.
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
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

public class HttpLoggingClient {

    private static Logger logger = LogManager.getInternalLogger();
    

    private URL url = null;
    private boolean automaticURLResolution = false;
    /**
     * Path suffix appended to the base URL, or to the RTCP URL in auto mode; empty when the client
     * is built from a full URL.
     */
    private final String loggingEndpoint;
    
    
    
    public HttpLoggingClient(URL url) {
        this.url = url;
        this.loggingEndpoint = "";
    }
    
    
    public HttpLoggingClient(String baseURL, String loggingEndpoint) {
        this.loggingEndpoint = loggingEndpoint;
        if ("auto".equals(baseURL)) {
            automaticURLResolution = true;
        } else {
            // A malformed base URL only prints its stack trace and leaves url null, so every later
            // post fails with "Server URL missing".
            try {
                this.url = new URL(baseURL + this.loggingEndpoint);
            } catch (MalformedURLException e) {
                
                e.printStackTrace();
            }
        }
    }

    public void post(List<LogEvent> events)  throws IOException {
        if (automaticURLResolution) {
            // Re-read on every post; an empty RTCP URL keeps whatever URL an earlier post
            // resolved, which may still be null.
            String rtcpUrl = LogManager.getLogManager().getRTCPUrl();
            if (!"".equals(rtcpUrl)) {
                url = new URL(rtcpUrl + this.loggingEndpoint);
            }
        }
        
        // Thrown before the try block, so the handlers below do not rewrap it.
        if (null == url) {
            throw new ConnectException("Server URL missing");
        }
        HttpURLConnection connection = null;
        try {
            logger.log(Level.DEBUG, "POSTing to %s", url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            addStandardHeaders(connection);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            
            // The request method, headers and output mode must all be set before this call opens
            // the request body.
            OutputStream os = connection.getOutputStream();
            
            
            LogEventMessages.LogEventSet outgoingEvents = LogEventMessageFactory.createMessageSet(events);
            int count = 0;
            // The non-null count only feeds the debug message, so the loop is skipped entirely
            // when debug logging is off.
            if (logger.isDebugEnabled()) {
                for (LogEvent next : events) {
                    if (next!=null) {
                        count++;
                    }
                }
                logger.log(Level.DEBUG, "Sending %s events", count);
            }
            // Writes a varint length prefix before the message, so the receiver must parse it with
            // the matching delimited read.
            outgoingEvents.writeDelimitedTo(os);
            os.flush();
            // Closing completes the body before getResponseCode sends the request and waits for
            // the reply.
            os.close();
            int statusCode = connection.getResponseCode();
            logger.log(Level.DEBUG, "POST Status code: " + statusCode);
            if (statusCode >= 400) {
                logger.log(Level.DEBUG, "Remote logging HTTP Error : %s", connection.getResponseMessage());
                throw new IOException(String.format("Remote logging HTTP Error : %s %s", statusCode, connection.getResponseMessage()));
            }
        } catch (UnknownHostException e) {
            throw new IOException(String.format("unknown host: %s", url.getHost()));
        } catch (ConnectException e) {
            // Rethrown with host and port; getPort gives -1 when the URL has no explicit port.
            throw new ConnectException(String.format("connection refused to %s:%s", url.getHost(), url.getPort()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        
    }
    
    private void addStandardHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        connection.setRequestProperty("Accept", "text/plain; charset=utf-8");
    }
    
}
