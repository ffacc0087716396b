package com.zaldarex.proxy.tcp;

import java.net.IDN;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

public class TCPEndpoint
{
	private static final String WRAP_START = "[";
	private static final String WRAP_END = "]";

	public String host;
	/**
	 * -1 means no port, and changeEndpoint(String, TCPEndpoint) replaces it with the scheme's
	 * default.
	 */
	public int port = -1;

	public TCPEndpoint(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	private static TCPEndpoint create(String endpointString, int defaultPort)
	{
		final URI uri = parse(endpointString);
		// The host is not validated here and may be null; a missing port becomes defaultPort, so
		// "srv" with 443 gives srv:443.
		return new TCPEndpoint(uri.getHost(), uri.getPort() < 0 ? defaultPort : uri.getPort());
	}

	public static TCPEndpoint create(String endpointString)
	{
		final URI uri = parse(endpointString);
		validate(endpointString, uri);
		return new TCPEndpoint(uri.getHost(), uri.getPort());
	}

	public static InetSocketAddress createAddress(String endpointString)
	{
		final URI uri = parse(endpointString);
		validate(endpointString, uri);
		return new InetSocketAddress(uri.getHost(), uri.getPort());
	}

	private static URI parse(String endpointString)
	{
		final String unescaped = unescapeUnicodeNCRs(endpointString);
		// IDN.toASCII turns non-ASCII labels into their ASCII-compatible form and throws
		// IllegalArgumentException for a label it cannot convert.
		final String encoded = IDN.toASCII(unescaped);
		try
		{
			// The scheme prefix makes the text parse as an authority. Text that is not a valid
			// server authority is kept by URI as registry-based, so getHost returns null instead
			// of throwing, and validate then reports it.
			return new URI("dummy://" + encoded);
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException("Invalid TCP endpoint: " + endpointString);
		}
	}

	private static void validate(String endpointString, final URI uri)
	{
		if (uri.getHost() == null)
			throw new IllegalArgumentException("Failed to create endpoint as host not found in: " + endpointString);
		if (uri.getPort() < 0)
			throw new IllegalArgumentException("Failed to create endpoint as port not found in: " + endpointString);
	}

	public static String changeEndpoint(String uriString, TCPEndpoint endpoint) throws URISyntaxException
	{
		final URI uri = URI.create(uriString);
		// This writes the default port into the caller's endpoint object, so the change stays
		// visible after the call.
		if (endpoint.port < 0)
			endpoint.port = getDefaultPort(uri.getScheme());
		return changeEndpoint(uri, endpoint);
	}

	public static String changeEndpoint(URI uri, String endpointString) throws URISyntaxException
	{
		TCPEndpoint endpoint = create(endpointString, getDefaultPort(uri.getScheme()));
		return changeEndpoint(uri, endpoint);
	}

	private static String changeEndpoint(URI uri, TCPEndpoint endpoint) throws URISyntaxException
	{
		return new URI(uri.getScheme(), uri.getUserInfo(), endpoint.host, endpoint.port, uri.getPath(), uri.getQuery(), uri.getFragment())
				.toString();
	}

	/**
	 * A scheme-less URI that still has a host, such as "//h/p", keeps that host as the start of
	 * its path unless the zaldarex.request.authority.strip system property is true. The path then
	 * becomes "//h/p" on the target.
	 */
	public static String makeAbsolute(URI uri, String targetScheme, String targetEndpoint) throws URISyntaxException
	{
		String path = uri.getPath();
		if (!Boolean.getBoolean("zaldarex.request.authority.strip")
				&& uri.getScheme() == null
				&& uri.getHost() != null
				&& uri.getUserInfo() == null
				&& uri.getPort() == -1)
			path = "//" + uri.getHost() + path;

		// The port here defaults from targetScheme, not from the scheme of uri.
		TCPEndpoint endpoint = create(targetEndpoint, getDefaultPort(targetScheme));

		return new URI(targetScheme, uri.getUserInfo(), endpoint.host, endpoint.port, path, uri.getQuery(), uri.getFragment())
				.toString();
	}

	private static int getDefaultPort(String scheme)
	{
		// Any scheme other than exactly "https" gets 80, including null and "HTTPS".
		return "https".equals(scheme) ? 443 : 80;
	}

	@Override
	public String toString()
	{
		return uriString(host, port);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + port;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TCPEndpoint other = (TCPEndpoint) obj;
		if (host == null)
		{
			if (other.host != null)
				return false;
		}
		else if (!host.equals(other.host))
			return false;
		if (port != other.port)
			return false;
		return true;
	}

	public static String uriString(InetSocketAddress addr)
	{
		if (addr == null)
			return null;
		return uriString(addr.getHostString(), addr.getPort());
	}

	public static String uriString(String host, int port)
	{
		return uriString(host, String.valueOf(port));
	}

	public static String uriString(String host, String port)
	{
		// For example, ("::1", 8080) gives "[::1]:8080" and ("srv", 80) gives "srv:80".
		return wrapIfIPv6(host) + ":" + port;
	}

	private static String wrapIfIPv6(String host)
	{
		return isIPv6(host) ? wrapForURI(host) : host;
	}

	private static boolean isIPv6(String host)
	{
		return host.contains(":");
	}

	private static String wrapForURI(String host)
	{
		StringBuilder sb = new StringBuilder();
		// Brackets are added only where they are missing, so "[::1]" comes back unchanged.
		if (!host.startsWith(WRAP_START))
			sb.append(WRAP_START);
		sb.append(host);
		if (!host.endsWith(WRAP_END))
			sb.append(WRAP_END);
		return sb.toString();
	}

	private static final String unescapeUnicodeNCRs(String text)
	{
		final int length = text.length();
		final StringBuilder unescapedText = new StringBuilder(length);
		boolean inEscape = false;
		for (int i = 0; i < length; ++i)
		{
			int c = text.codePointAt(i);
			if (inEscape)
			{
				if (c == 'u')
				{
					final int first = i + 1;
					final int last = i + 4;
					i = last;
					if (first >= length)
						throw new IllegalArgumentException("\\u escape must be followed by 4 hex digits. found none");
					if (last >= length)
						throw new IllegalArgumentException("\\u escape must be followed by 4 hex digits. found: " + text.substring(first, length));
					final String hex = text.substring(first, last+1);
					try
					{
						c = Integer.parseInt(hex, 16);
					}
					catch (NumberFormatException nfe)
					{
						throw new IllegalArgumentException("\\u escape must be followed by 4 hex digits. found: " + hex);
					}
				}
				else
				{
					// A backslash followed by anything but 'u' is kept together with that
					// character, so "a\b" passes through unchanged.
					unescapedText.append('\\');
				}
				inEscape = false;
			}
			else if (c == '\\')
			{
				inEscape = true;
			}
			// While inEscape is set, the backslash is held back until the next character decides
			// how it is written.
			if (!inEscape)
				unescapedText.append(Character.toChars(c));
		}
		return unescapedText.toString();
	}
}
