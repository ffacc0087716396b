// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Header fields in their order; names are compared without case.
 */
public class Header {
    private final List<HeaderField> fields = new CopyOnWriteArrayList<>();

    public void add(String name, String value) {
        fields.add(new HeaderField(name, value));
    }

    public HeaderField[] getAllHeaderFields() {
        return fields.toArray(new HeaderField[0]);
    }

    /** The value of the first field with this name, or null. */
    public String getFirstValue(String name) {
        for (HeaderField field : fields) {
            if (field.getHeaderName().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return null;
    }

    /** The Content-Length, or -1 without one. */
    public int getContentLength() {
        String length = getFirstValue("Content-Length");
        return length == null ? -1 : Integer.parseInt(length.trim());
    }

    public String getContentType() {
        return getFirstValue("Content-Type");
    }

    public void setContentType(String contentType) {
        fields.removeIf(field -> field.getHeaderName().equalsIgnoreCase("Content-Type"));
        add("Content-Type", contentType);
    }

    public String getHost() {
        return getFirstValue("Host");
    }
}
