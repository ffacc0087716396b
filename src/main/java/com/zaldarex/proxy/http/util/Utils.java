/*
 * Static helpers for HTTP message handling: null-or-empty string checks, picking a Charset from a
 * Content-Type header value, and parsing bytes or streams into namespace-aware DOM Documents. The
 * resulting Documents can then be queried with getElementNameAtPath. None of the methods keep
 * state between calls.
 */
package com.zaldarex.proxy.http.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Contains various utilities used by this package.
 */
public class Utils {

    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    public static String replaceNullWithEmptyString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Takes everything after the first "charset=" and upper-cases it, so "text/html;
     * charset=utf-8" yields UTF-8. A null or empty header, a header with no charset, an
     * unsupported name, or an illegal one such as "utf-8; x" (which makes isSupported throw) all
     * fall back to ISO-8859-1.
     */
    public static Charset getCharset(String httpContentType) {
        try {
            // HTTP Content-Type is something like: Content-Type text/html; charset=UTF-8
            if (!empty(httpContentType)) {
                String[] parts = httpContentType.split("charset=");

                if (parts.length > 1) {
                    String charset = parts[1].toUpperCase();

                    if (!empty(charset) && Charset.isSupported(charset)) {
                        return Charset.forName(charset);
                    }
                }
            }
        } catch (IllegalCharsetNameException e) {
            // charsetContentType was not in expected format - ignore it and use default
        }

        return Charset.forName("ISO-8859-1");
    }

    /**
     * Returns the local name of the first child element below the given path of local names,
     * or null if the XPath expression cannot be evaluated.
     */
    public static String getElementNameAtPath(Document xml, String... localNames) {
        String elementName = null;
        try {
            StringBuilder sb = new StringBuilder("local-name(");
            for (String name: localNames) {
                sb.append("/*[local-name()='");
                sb.append(name);
                sb.append("']");
            }
            sb.append("/*)");
            elementName = XPathFactory.newInstance().newXPath().evaluate(sb.toString(), xml);

        } catch (XPathExpressionException e) {
        }
        return elementName;
    }

    public static Document getDocument(byte[] content) throws SAXException, IOException, ParserConfigurationException {
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        // The stream is closed in finally, so it is released even when parsing throws.
        try {
            return getDocument(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
    }

    public static Document getDocument(InputStream xmlDocument) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the parsed elements report local names without their prefixes.
        // The settings that follow stop external entities, XIncludes and entity expansion from
        // being processed during parsing. The caller still owns the stream, which this method does
        // not close.
        dbf.setNamespaceAware(true);
        // do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder().parse(xmlDocument);
    }
}
