// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A whole message body, already de-chunked.
 */
public class Body {
    private final byte[] content;

    /** A body of the text in UTF-8. */
    public Body(String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    public Body(byte[] content) {
        this.content = content;
    }

    /** Declares IOException as callers expect of a body read from a stream; this one is read already. */
    public byte[] getContent() throws IOException {
        return content;
    }
}
