// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.http;

/**
 * A response: status code and message; an error response also keeps its error text.
 */
public class Response extends Message {
    private int statusCode;
    private String statusMessage = "";
    private String errorMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
