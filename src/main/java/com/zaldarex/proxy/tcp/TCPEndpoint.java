package com.zaldarex.proxy.tcp;

import java.net.IDN;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Represents a host and port.
 * 
 */
public class TCPEndpoint
{
  private static final String WRAP_START = "["; //$NON-NLS-1$
  private static final String WRAP_END = "]"; //$NON-NLS-1$

  public String host;
  /**
   * -1 means no port. changeEndpoint(String, TCPEndpoint) replaces a negative port with the scheme
   * default by writing into the endpoint it was given.
   */
  public int port = -1;

  /**
   * Constructor
   * 
   * @param host
   *          the host
   * @param port
   *          the port
   */
  public TCPEndpoint(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  /**
   * Skips validate, so the host may be null. A missing port takes defaultPort: "example.com" with
   * 443 gives example.com:443.
   */
  private static TCPEndpoint create(String endpointString, int defaultPort)
  {
    URI uri = parse(endpointString);
    return new TCPEndpoint(uri.getHost(), uri.getPort() < 0 ? defaultPort : uri.getPort());
  }

  /**
   * Host and port are both required. "h:8080" is accepted, and "h" throws
   * IllegalArgumentException.
   */
  public static TCPEndpoint create(String endpointString)
  {
    URI uri = parse(endpointString);
    validate(endpointString, uri);
    return new TCPEndpoint(uri.getHost(), uri.getPort());
  }

  /**
   * Create an {@link InetSocketAddress} based off <code>endpointString</code>
   * 
   * @param endpointString
   *          the endpoint string
   * @return the {@link InetSocketAddress}
   */
  public static InetSocketAddress createAddress(final String endpointString)
  {
    URI uri = parse(endpointString);
    validate(endpointString, uri);
    return new InetSocketAddress(uri.getHost(), uri.getPort());
  }

  /**
   * Parse <code>endpointString</code> and return it as an URI
   * 
   * @param endpointString
   *          the endpoint in the format host:port
   * @return the URI built
   */
  private static URI parse(String endpointString)
  {
    // NCR escapes are decoded before IDN conversion, so an escaped non-ASCII label still reaches
    // IDN.toASCII and becomes ASCII.
    String unescaped = unescapeUnicodeNCRs(endpointString);
    String encoded = IDN.toASCII(unescaped);
    // Use the dummy scheme so the endpoint is parsed as an
    // authority
    try
    {
      // Without a scheme, "h:80" would parse with "h" as its scheme. The prefix forces host and
      // port into the authority. IPv6 hosts must be bracketed, as in "[::1]:80".
      return new URI("dummy://" + encoded); //$NON-NLS-1$
    }
    catch (URISyntaxException e)
    {
      throw new IllegalArgumentException("Invalid TCP endpoint: " + endpointString); //$NON-NLS-1$
    }
  }

  /**
   * Validate <code>uri</code>
   * 
   * @param endpointString
   *          the endpoint string passed originally to {@link #parse(String)}
   * @param uri
   *          the {@link URI} built
   */
  private static void validate(String endpointString, URI uri)
  {
    if (uri.getHost() == null)
    {
      throw new IllegalArgumentException("Failed to create endpoint as host not found in: " + endpointString); //$NON-NLS-1$
    }
    else if (uri.getPort() < 0)
    {
      throw new IllegalArgumentException("Failed to create endpoint as port not found in: " + endpointString); //$NON-NLS-1$
    }
  }

  /**
   * Change the endpoint in the URI so it points to a different address.
   * 
   * @param uriString
   *          the URI string to change
   * @param endpoint
   *          the endpoint that should be in the URI
   * @return a new URI with the endpoint changed
   * @throws URISyntaxException
   */
  public static String changeEndpoint(String uriString, TCPEndpoint endpoint) throws URISyntaxException
  {
    URI uri = URI.create(uriString);
    // Writes the default port into the caller's endpoint object, not a copy.
    if (endpoint.port < 0)
    {
      endpoint.port = getDefaultPort(uri.getScheme());
    }
    return changeEndpoint(uri, endpoint);
  }

  /**
   * Change the endpoint in the URI so it points to a different address. The
   * endpoint is normalised in the result.
   * 
   * @param uri
   *          the URI to change
   * @param endpointString
   *          the endpoint that should be in the URI, may be a non-normalised
   *          host or IP
   * @return a new URI with the endpoint changed
   * @throws URISyntaxException
   */
  public static String changeEndpoint(URI uri, String endpointString) throws URISyntaxException
  {
    TCPEndpoint endpoint = create(endpointString, getDefaultPort(uri.getScheme()));
    return changeEndpoint(uri, endpoint);
  }

  /**
   * Change the endpoint in the URI so it points to a different address.
   * 
   * @param uri
   *          the URI to change
   * @param newEndpoint
   *          the endpoint that should be in the URI
   * @return a new URI with the endpoint changed
   * @throws URISyntaxException
   */
  private static String changeEndpoint(URI uri, TCPEndpoint newEndpoint) throws URISyntaxException
  {
    // Raw parts are reused so existing percent-encoding in user info, path, query and fragment is
    // kept as it was.
    return buildURI(uri.getScheme(), uri.getRawUserInfo(), newEndpoint.host, newEndpoint.port, uri.getRawPath(),
        uri.getRawQuery(), uri.getRawFragment());
  }

  private static String buildURI(String scheme, String userInfo, String host, int port, String rawPath, String rawQuery,
      String rawFragment) throws URISyntaxException
  {
    StringBuffer sb = new StringBuffer();
    if (isPopulated(scheme))
    {
      sb.append(scheme);
      sb.append(':');
    }

    // If we're going to output an authority, make sure it is correct
    if (isPopulated(host) || port != -1 || isPopulated(userInfo))
    {
      sb.append("//"); //$NON-NLS-1$
      if (isPopulated(userInfo))
      {
        sb.append(userInfo);
        sb.append('@');
      }

      if (isPopulated(host))
      {
        sb.append(host);
      }
      if (port != -1)
      {
        sb.append(':');
        sb.append(port);
      }
    }

    sb.append(rawPath);
    if (isPopulated(rawQuery))
    {
      sb.append('?');
      sb.append(rawQuery);
    }
    if (isPopulated(rawFragment))
    {
      sb.append('#');
      sb.append(rawFragment);
    }

    return sb.toString();
  }

  private static boolean isPopulated(String val)
  {
    // Whitespace-only text counts as absent, the same as null.
    return val != null && val.trim().length() > 0;
  }

  /**
   * Attempt to convert <code>uri</code> to an absolute URI based off a target
   * endpoint.
   * 
   * @param uri
   *          the URI to resolve, may be relative, in which case it is resolved
   *          to the endpoint
   * @param targetScheme
   *          the scheme to use for the URI
   * @param targetEndpoint
   *          the endpoint to resolve to
   * @return the resolved URI, which will always be absolute
   * @throws URISyntaxException
   *           for any errors
   */
  public static String makeAbsolute(URI uri, String targetScheme, String targetEndpoint) throws URISyntaxException
  {
    String path = uri.getRawPath();
    if (!Boolean.getBoolean("zaldarex.request.authority.strip") && uri.getScheme() == null && uri.getHost() != null && uri.getUserInfo() == null //$NON-NLS-1$ //$NON-NLS-2$
        && uri.getPort() == -1)
    {
      path = "//" + uri.getHost() + path;
    }

    // A target endpoint without a port takes the default for targetScheme.
    TCPEndpoint endpoint = create(targetEndpoint, TCPEndpoint.getDefaultPort(targetScheme));
    return TCPEndpoint.buildURI(targetScheme, uri.getRawUserInfo(), endpoint.host, endpoint.port, path, uri.getRawQuery(),
        uri.getRawFragment());
  }

  private static int getDefaultPort(String scheme)
  {
    // Any scheme other than "https", including null, gets 80.
    return "https".equals(scheme) ? 443 : 80; //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return uriString(host, port);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Uses the same fields as equals. host and port are public and mutable, so changing them while
    // the instance is in a hash set or map loses it there.
    result = prime * result + ((host == null) ? 0 : host.hashCode());
    result = prime * result + port;
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Compares exact classes, so a subclass instance never equals a TCPEndpoint.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    TCPEndpoint other = (TCPEndpoint) obj;
    if (host == null)
    {
      if (other.host != null)
      {
        return false;
      }
    }
    else if (!host.equals(other.host))
    {
      return false;
    }
    if (port != other.port)
    {
      return false;
    }
    return true;
  }

  /**
   * Gets the connect URI for the given address, wrapping the host if it is an
   * IPv6 address.
   * 
   * @param addr
   *          the address
   * @return the connect URI for the given address
   */
  public static String uriString(InetSocketAddress addr)
  {
    if (addr == null)
    {
      return null;
    }
    // getHostString returns the name or literal as given, without a reverse lookup.
    return uriString(addr.getHostString(), addr.getPort());
  }

  /**
   * Gets the connect URI for the given host and port, wrapping the host if it
   * must be an IPv6 address.
   * 
   * @param host
   *          the host
   * @param port
   *          the port
   * @return the connect URI string
   */
  public static String uriString(String host, int port)
  {
    return uriString(host, String.valueOf(port));
  }

  /**
   * Gets the connect URI for the given host and port
   * 
   * @param host
   *          the host
   * @param port
   *          the port
   * @return the connect URI string
   */
  public static String uriString(String host, String port)
  {
    // ("::1", 8080) gives "[::1]:8080". ("h", -1) gives "h:-1".
    return wrapIfIPv6(host) + ":" + port;
  }

  private static String wrapIfIPv6(String host)
  {
    return isIPv6(host) ? wrapForURI(host) : host;
  }

  private static boolean isIPv6(String host)
  {
    // Any colon counts as IPv6, including one in a host that already carries a port.
    return host.contains(":");
  }

  private static String wrapForURI(String host)
  {
    StringBuilder sb = new StringBuilder();
    // A host that is already bracketed, such as "[::1]", is not wrapped again.
    if (!host.startsWith(WRAP_START))
    {
      sb.append(WRAP_START);
    }
    sb.append(host);
    if (!host.endsWith(WRAP_END))
    {
      sb.append(WRAP_END);
    }
    return sb.toString();
  }

  private static final String unescapeUnicodeNCRs(String text)
  {
    int length = text.length();
    StringBuilder unescapedText = new StringBuilder(length);
    boolean inEscape = false;
    for (int i = 0; i < length; i++)
    {
      int c = text.codePointAt(i);
      if (inEscape)
      {
        if (c == 'u')
        {
          int first = i + 1;
          int last = i + 4;
          // Jumps to the last hex digit, so the loop's i++ resumes after the escape.
          i = last;
          if (first >= length)
          {
            throw new IllegalArgumentException("\\u escape must be followed by 4 hex digits. found none"); //$NON-NLS-1$
          }
          if (last >= length)
          {
            throw new IllegalArgumentException(
                "\\u escape must be followed by 4 hex digits. found: " + text.substring(first, length)); //$NON-NLS-1$
          }
          String hex = text.substring(first, last + 1);
          try
          {
            c = Integer.parseInt(hex, 16);
          }
          catch (NumberFormatException nfe)
          {
            throw new IllegalArgumentException("\\u escape must be followed by 4 hex digits. found: " + hex); //$NON-NLS-1$
          }
        }
        else
        {
          // A non-u escape keeps its backslash; the escaped character itself is appended below.
          unescapedText.append('\\');
        }
        inEscape = false;
      }
      else if (c == '\\')
      {
        inEscape = true;
      }

      if (!inEscape)
      {
        unescapedText.append(Character.toChars(c));
      }
    }
    return unescapedText.toString();
  }
  
}
