// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.http;

/**
 * One header field as received.
 */
public class HeaderField {
    private final String name;
    private final String value;

    public HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getHeaderName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
