// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core.http;

/**
 * Version (such as "1.1"), header and whole body of a request or response.
 */
public abstract class Message {
    private String version = "1.1";
    private Header header = new Header();
    private Body body = new Body(new byte[0]);

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }
}
