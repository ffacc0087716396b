package com.zaldarex.vie.comms.proxy.util;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class isolates the usage of the java.net.IDN class by accessing it through
 * reflection, so that it can still be invoked in environments where that class is
 * not available.
 *
 */
public class Java5SafeIDNUtils {

    private static final String CLASS_NAME = Java5SafeIDNUtils.class.getName();
    private static final Logger logger = LoggerFactory.getLogger(CLASS_NAME);

    private static final String ACE_PREFIX = "xn--";
    private static Pattern JDBC_PATTERN = Pattern.compile("(.*)(//|@)(.*)(:\\d+.*)");

    /**
     * Stays null when java.net.IDN cannot be loaded; every encode and decode path then returns its
     * input unchanged.
     */
    private static Class<?> IDN_CLASS;
    private static Method IDN_TO_ASCII;
    private static Method IDN_TO_UNICODE;

    static {
        // Look up java.net.IDN and its methods reflectively
        try {
            // Any lookup failure leaves the fields null and is ignored, so loading this class
            // never fails.
            IDN_CLASS = Class.forName("java.net.IDN");
            IDN_TO_ASCII = IDN_CLASS.getMethod("toASCII", String.class);
            IDN_TO_UNICODE = IDN_CLASS.getMethod("toUnicode", String.class);
        } catch (Exception ex) {
            // No methods available
        }
    }

    /**
     * Given a host will attempt to encode the host.
     * @param host to encode
     * @return the encoded host or the host passed in if encoding is not supported/possible
     */
    public static String encodeHost(String host) {
        // ASCII-only input is returned as is, so toASCII is called only when a character above 127
        // appears.
        if (canNoopEncode(host)) {
            return host;
        }
        return encode(host);
    }

    /**
     * Given a host will attempt to decode the host.
     * @param host to decode
     * @return the decoded host or the host passed in if decode is not supported/required
     */
    public static String decodeHost(String host) {
        // Input without "xn--" cannot hold an ACE label, so decoding is skipped.
        if (canNoopDecode(host)) {
            return host;
        }
        return decode(host);
    }

    /**
     * Given a URL will attempt to encode the host found within it.
     * @param uriString to encode
     * @return the encoded URL or the string passed in if the URL does not contain any UTF-8 hosts or
     * if host encoding is unsupported.
     */
    public static String encodeHostWithinURI(String uriString) {
        if (canNoopEncode(uriString)) {
            return uriString;
        }
        return processHostWithinURI(uriString, true);
    }

    /**
     * Given a URL will attempt to decode the host found within it.
     * @param uriString to decode
     * @return the decoded URL or the string passed in if the URL does not contain any encoded hosts or
     * if host decoding is unsupported.
     */
    public static String decodeHostWithinURI(String uriString) {
        if (canNoopDecode(uriString)) {
            return uriString;
        }
        return processHostWithinURI(uriString, false);
    }

    /**
     * Encodes the a URI that contains a host.
     * @param uri to encode
     * @return the encoded URI or the original URI if the URI contains no non-ASCII host or
     * the host cannot be encoded.
     */
    public static URI encodeHostWithinURI(URI uri) {
        return processHostWithinURI(uri, true);
    }

    /**
     * Decodes the a URI that contains a host.
     * @param uri to decode
     * @return the decoded URI or the original URI if the URI contains no encoded host or
     * the host cannot be decoded.
     */
    public static URI decodeHostWithinURI(URI uri) {
        return processHostWithinURI(uri, false);
    }

    /**
     * Encodes the a URL that contains a host.
     * @param url to encode
     * @return the encoded URL or the original URL if the URL contains no non-ASCII host or
     * the host cannot be encoded.
     */
    public static URL encodeHostWithinURL(URL url) {
        return processHostWithinURL(url, true);
    }

    /**
     * Decodes the a URL that contains a host.
     * @param url to decode
     * @return the decoded URL or the original URL if the URL contains no encoded host or
     * the host cannot be decoded.
     */
    public static URL decodeHostWithinURL(URL url) {
        return processHostWithinURL(url, false);
    }

    private static String processHostWithinURI(final String uriString, boolean encode) {
        try {
            // Both corbaloc and corbaname start with "corba". They, like JDBC URLs, are not parsed
            // by URI, so they get their own handlers.
            if (uriString!=null && uriString.startsWith("corba")) {
                return processHostWithinCorbalocOrCorbanameURL(uriString, encode);
            } else if (uriString.startsWith("jdbc:")) {
                return processHostWithinJDBCURI(uriString, encode);
            }

            // URI.create throws on invalid syntax; that is caught below and the original string is
            // returned.
            URI uri = URI.create(uriString);
            URI newURI = processHostWithinURI(uri, encode);
            return newURI.toString();
        } catch (Exception ex) {
            logger.log(Level.ERROR, ex, null);
            return uriString;
        }
    }

    private static String processHostWithinJDBCURI(String uriString, boolean encode) {
        try {
            Matcher m = JDBC_PATTERN.matcher(uriString);
            if (m.matches() ) {
                StringBuilder sb = new StringBuilder();
                // Only group 3, the host, is converted; groups 1, 2 and 4 are copied so the rest
                // of the URL stays byte for byte.
                for (int i=1; i<5; i++) {
                    if (i==3) {
                        sb.append(processHost(m.group(i), encode));
                    } else {
                        sb.append(m.group(i));
                    }
                }
                return sb.toString();
            }
        } catch (Exception ex) {
            logger.log(Level.ERROR, ex, null);
        }
        // A non-matching URL is returned unchanged.
        return uriString;
    }

    private static URI processHostWithinURI(URI uri, boolean encode) {
        try {
            String host = uri.getHost();
            String authority = uri.getAuthority();
            boolean authorityEncoded = false;
            // A host without an authority is rebuilt with the multi-part URI constructor, keeping
            // user info and port.
            if (host!=null && authority==null) {
                // handle host
                String host2 = processHost(host, encode);
                if (host2.equals(host)) {
                    // nothing changed
                    return uri;
                }
                host = host2;
            } else if (authority!=null) {
                // handle authority
                // user info, up to the last "@", is kept as it is and only the host is processed
                int at = authority.lastIndexOf("@");
                String userInfo = authority.substring(0, at+1);
                authority = authority.substring(at+1);
                // the port separator is the last colon, after any IPv6 literal's closing "]"
                int i = authority.lastIndexOf(":");
                // strip any port number so that only the host is processed
                int port = -1;
                // A colon at index 0 is not treated as a port separator; port stays -1 and is not
                // re-appended.
                if(i > 0 && i > authority.lastIndexOf("]")) {
                    port = Integer.parseInt(authority.substring(i+1));
                    authority = authority.substring(0,i);
                }
                String authority2 = userInfo + processHost(authority, encode);
                // Port 0 or a missing port is not re-appended, e.g. "hôst:8080" becomes
                // "xn--...:8080".
                if(port > 0) {
                    authority2 += ":"+port;
                }
                if (authority2.equals(userInfo + authority)) {
                    return uri;
                }
                authority = authority2;
                authorityEncoded = true;
            } else {
                // An opaque "jdbc:..." URI has neither host nor authority, so the JDBC pattern is
                // used instead.
                if ("jdbc".equalsIgnoreCase(uri.getScheme())) {
                    String processed = processHostWithinJDBCURI(uri.toString(), encode);
                    return URI.create(processed);
                }
                return uri;
            }

            if (authorityEncoded) {
                // The authority form of the constructor is used because the processed authority
                // already carries the port.
                return new URI(uri.getScheme(), authority, uri.getPath(), uri.getQuery(), uri.getFragment());
            } else {
                return new URI(uri.getScheme(), host, uri.getUserInfo(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
            }

        } catch (URISyntaxException ex) {
            logger.log(Level.ERROR, ex, null);
            return uri;
        }
    }

    private static URL processHostWithinURL(URL url, boolean encode) {
        try {
            String host = url.getHost();
            if (host==null) {
                return url;
            }

            String host2 = processHost(host, encode);

            if (host2.equals(host)) {
                // nothing changed
                return url;
            }
            host = host2;

            int port = url.getPort();
            URL newURL = null;
            // getPort returns -1 when no port is given, so the port-free constructor avoids
            // writing a port.
            if (port>0) {
                newURL = new URL(url.getProtocol(), host, url.getPort(), url.getFile());
            } else {
                newURL = new URL(url.getProtocol(), host, url.getFile());
            }
            if (url.getRef()!=null) {
                // The fragment is not part of getFile, so it is resolved back on as a relative
                // "#ref" reference.
                newURL = new URL(newURL, "#" + url.getRef());
            }
            return newURL;
        } catch (MalformedURLException ex) {
            logger.log(Level.ERROR, ex, null);
            return url;
        }
    }

    private static String processHostWithinCorbalocOrCorbanameURL(String uriString, boolean encode) {
        // Splitting on ":" also splits off the port, so a bare port like "2809" is passed through
        // processHost and comes back unchanged.
        String[] bits = uriString.split(":");
        StringBuilder sb = new StringBuilder();

        for (int i=0; i<bits.length; i++) {
            String s = bits[i];

            // Segments with "/" or "#" hold the object key or path and are copied as is; empty
            // segments keep "::" intact.
            if (s.length()>0 && !s.contains("/") && !s.contains("#")) {
                // Assume host[:port] section
                int a = s.indexOf('@');

                // A version prefix such as "1.2@host" is kept and only the part after "@" is
                // converted.
                if (a>0) {
                    s = s.substring(0, a+1) + processHost(s.substring(a+1), encode);
                } else {
                    s = processHost(s, encode);
                }
            }

            if (i>0) {
                sb.append(":");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns true if the String contains only ASCII chars or no IDN library support
     * available.
     * @param s is the string to check
     * @return true if the string can be encoded, false it must be passed to IDN utils for processing.
     */
    private static boolean canNoopEncode(String s) {
        if (IDN_CLASS==null || s==null) {
            return true;
        }

        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);

            // Any char above 127 is non-ASCII and needs IDN conversion.
            if (c>127) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if the String does not contain any ACE encodings or no IDN library support
     * available.
     * @param s is the string to check
     * @return true if no decode is possible/required. false if the string must be passed to IDN
     * utils for processing.
     */
    private static boolean canNoopDecode(String s) {
        return IDN_CLASS == null || s == null || !s.contains(ACE_PREFIX);
    }

    private static String processHost(String host, boolean encode) {
        if (IDN_CLASS==null) {
            return host;
        }

        if (encode) {
            return encode(host);
        }
        return decode(host);
    }

    private static String encode(String host) {
        try {
            // A percent-escaped host would be mangled by IDN, so it is returned unchanged.
            if (host.contains("%")) {
                // host already contains an escape sequence, leave it unchanged.
                return host;
            }

            // Only the text before the first colon is converted; ":port" and anything after it is
            // appended untouched.
            int i = host.indexOf(":");
            if (i>0) {
                return (String)IDN_TO_ASCII.invoke(null, host.substring(0, i)) + host.substring(i);
            } else {
                return (String)IDN_TO_ASCII.invoke(null, host);
            }
        } catch (Exception ex) {
            logger.log(Level.ERROR, ex, null);
        }
        return host;
    }

    private static String decode(String host) {
        try {
            // Same escape check as encode, so both directions leave percent-encoded hosts alone.
            if (host.contains("%")) {
                // host already contains an escape sequence, leave it unchanged.
                return host;
            }

            // The port suffix is kept as in encode, so encode and decode stay symmetric.
            int i = host.indexOf(":");
            if (i>0) {
                return (String)IDN_TO_UNICODE.invoke(null, host.substring(0, i)) + host.substring(i);
            } else {
                return (String)IDN_TO_UNICODE.invoke(null, host);
            }
        } catch (Exception ex) {
            logger.log(Level.ERROR, ex, null);
        }
        return host;

    }
}
