// Small stand-in for the forked membrane router, written for this project (the fork cannot be had).
package com.brideto.membrane.core;

import com.brideto.membrane.core.http.Body;
import com.brideto.membrane.core.http.Header;
import com.brideto.membrane.core.http.HeaderField;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes HTTP/1.1 message heads and bodies on blocking streams. Bodies are read whole
 * (Content-Length, chunked, or up to the end of the stream) and written with a Content-Length.
 */
final class HttpCodec {
    private HttpCodec() {
    }

    /** A line without its CRLF; null when the stream ends before the line starts. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                if (line.length() == 0) {
                    return null;
                }
                throw new EOFException("Stream ended within a line");
            }
            line.append((char) c);
        }
        int end = line.length() - 1;
        return end >= 0 && line.charAt(end) == '\r' ? line.substring(0, end) : line.toString();
    }

    /** A line without its CRLF; the stream must not end before it. */
    static String requireLine(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            throw new EOFException("Stream ended within a message");
        }
        return line;
    }

    /** The header lines up to the empty line. */
    static Header readHeader(InputStream in) throws IOException {
        Header header = new Header();
        for (String line = requireLine(in); !line.isEmpty(); line = requireLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                header.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return header;
    }

    static boolean isChunked(Header header) {
        String encoding = header.getFirstValue("Transfer-Encoding");
        return encoding != null && encoding.toLowerCase().contains("chunked");
    }

    /**
     * Reads the body the header announces; without a length or chunking it reads to the end of the
     * stream only when toEnd. A chunked body is watched by a controller from the factory, and a
     * false from it ends the read with the controller's message.
     */
    static Body readBody(InputStream in, Header header, boolean toEnd, ReadControllerFactory factory, boolean isRequest) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (isChunked(header)) {
            ReadController controller = factory == null ? null : factory.newController();
            if (controller != null) {
                controller.initialize();
            }
            for (int size; (size = Integer.parseInt(requireLine(in).split(";")[0].trim(), 16)) > 0; ) {
                body.write(readFully(in, size));
                requireLine(in);
                if (controller != null && !controller.canContinueReading(size)) {
                    throw new IOException(controller.getErrorMessage(isRequest));
                }
            }
            while (!requireLine(in).isEmpty()) {
                // trailer fields are dropped
            }
        } else if (header.getContentLength() >= 0) {
            body.write(readFully(in, header.getContentLength()));
        } else if (toEnd) {
            in.transferTo(body);
        }
        return new Body(body.toByteArray());
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException("Stream ended within a body");
        }
        return bytes;
    }

    /**
     * Writes a message; when framed the body follows with a Content-Length in place of the received
     * framing headers, otherwise only the head is written as it is (HEAD, 204, 304, no request body).
     */
    static void write(OutputStream out, String startLine, Header header, Body body, boolean framed, String... extraLines) throws IOException {
        StringBuilder head = new StringBuilder(startLine).append("\r\n");
        for (HeaderField field : header.getAllHeaderFields()) {
            String name = field.getHeaderName();
            if (!framed || !(name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding"))) {
                head.append(name).append(": ").append(field.getValue()).append("\r\n");
            }
        }
        for (String line : extraLines) {
            if (line != null) {
                head.append(line).append("\r\n");
            }
        }
        byte[] content = body.getContent();
        if (framed) {
            head.append("Content-Length: ").append(content.length).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (framed) {
            out.write(content);
        }
        out.flush();
    }
}
