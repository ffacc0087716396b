/*
 * Sends and fetches objects over HTTP, using a serialiser to turn them into and out of text, and
 * turns error replies into InvalidObjectException. Each call opens a new direct connection with no
 * proxy, sets the shared headers, checks the status, and disconnects in a finally block. The
 * variants without a URL argument use the URL fixed at construction; the constructor without a URL
 * leaves it null. The Accept-Language value is computed once and shared by all instances.
 */
package com.zaldarex.vie.comms.util;

import com.zaldarex.vie.comms.version.ProtocolVersion;
import com.zaldarex.vie.comms.version.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

public class ObjectCommunicatorImpl<T> implements ObjectCommunicator<T> {

	/**
	 * Holds a session token. When the object or its string is null, no Authorization header is
	 * sent.
	 */
	public static class SecurityToken
	{
		/**
		 * Passing NONE is the same as passing null, so requests go out without authorization.
		 */
		public static final SecurityToken NONE = null;
		
		public SecurityToken(String securityToken) {
			this.securityToken = securityToken;
		}
		public String securityToken;
	}
	
	private final URL url;
	private final SerialisationHelper<T> serialiser;
	/**
	 * Built once when the class loads, so later changes to the default locale have no effect on
	 * it.
	 */
	private static final String ACCEPT_LANGUAGE = buildAcceptLanguage();
	private final SecurityToken securityToken;
	
	public ObjectCommunicatorImpl(SerialisationHelper<T> serialiser, SecurityToken securityToken) {
		this.url = null;
		this.serialiser = serialiser;
		this.securityToken = securityToken;
	}
	
	public ObjectCommunicatorImpl(String url, SerialisationHelper<T> serialiser, SecurityToken securityToken) throws MalformedURLException {
		this.url = new URL(url);
		this.serialiser = serialiser;
		this.securityToken = securityToken;
	}
	
	private static String buildAcceptLanguage() {
		Locale locale = Locale.getDefault ();
		String acceptLanguage = locale.getLanguage ();
		String country = locale.getCountry();
		// A locale with no country gives only the language, such as "en"; a locale with a country
		// gives a value such as "en-US".
		if (country.length() > 0)
			acceptLanguage += "-" + country;
		return acceptLanguage;
	}
	
	@Override
	public T post(URL targetUrl, T eObjectToSend) throws IOException, InvalidObjectException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) targetUrl.openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod("POST");

			addStandardHeaders(connection);
			
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The body must be fully written and closed before getResponseCode, because that call
			// completes the request.
			OutputStream os = connection.getOutputStream();
			serialiser.writeObject(os, eObjectToSend);
			os.flush();
			os.close();
			
			int statusCode = connection.getResponseCode();
			// Every 4xx and 5xx status ends up here. The exception reads the error stream while
			// the connection is still open, before the finally block disconnects it.
			if (statusCode >= 400) {
				throw new InvalidObjectException(connection, statusCode);
			}
			try
      {
        InputStream is = connection.getInputStream();
        T received = serialiser.readObject(is);
        is.close();
        return received;
      }
      catch(IOException e)
      {
        return null;
      }
		} 
		catch (UnknownHostException e) {
			// Only an IOException carrying the host name reaches the caller; the
			// UnknownHostException type is not kept.
			throw new IOException(String.format("unknown host: %s", targetUrl.getHost()));
		}
		catch (ConnectException e) {
			// Rebuilt to name the host and port. getPort returns -1 when the URL has no explicit
			// port.
			throw new ConnectException(String.format("connection refused to %s:%s", targetUrl.getHost(), targetUrl.getPort()));
		}
		finally {
			// Runs on every path, including thrown exceptions, so no connection is left open.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public T post(T eObjectToSend) throws IOException, InvalidObjectException {
		return post(url, eObjectToSend);
	}
	
	@Override
	public T get(URL targetUrl) throws IOException, InvalidObjectException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) targetUrl.openConnection(Proxy.NO_PROXY);

			connection.setRequestMethod("GET");
		
			addStandardHeaders(connection);
			
			connection.setUseCaches(false);
			connection.setDoInput(true);
			
			int statusCode = connection.getResponseCode();
			if (statusCode >= 400) {
				throw new InvalidObjectException(connection, statusCode);
			}
			InputStream is = connection.getInputStream();
			T received = serialiser.readObject(is);
			is.close();
			return received;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}	
	}

	@Override
	public T get() throws IOException, InvalidObjectException {
		return get(url);
	}
	
	@Override
	public void delete(URL targetUrl) throws IOException, InvalidObjectException {
		HttpURLConnection connection = null;
		try {
			// Only the status decides success; any reply body is not read.
			connection = (HttpURLConnection) targetUrl.openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod("DELETE");
			addStandardHeaders(connection);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			int statusCode = connection.getResponseCode();
			if (statusCode >= 400) {
				throw new InvalidObjectException(connection, statusCode);
			}
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void delete() throws IOException, InvalidObjectException {
		delete(url);
	}

	@Override
	public String getUrl() {
		if (url == null)
			return null;
		return url.toString();
	}
	
	private void addStandardHeaders(HttpURLConnection connection)
	{
		//send information about the version of the client
		connection.setRequestProperty("X-ClientVersion",  Version.CURRENT_VERSION);
		connection.setRequestProperty("X-ProtocolVersion", ProtocolVersion.CURRENT_VERSION.toString());

		connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
		connection.setRequestProperty("Accept", "text/plain; charset=utf-8");
		connection.setRequestProperty("Accept-Language", ACCEPT_LANGUAGE);
		
		if (securityToken != null && securityToken.securityToken != null)
		{
			// The token is sent as "X-Jazz-Session <token>" on every request that carries one.
			connection.setRequestProperty("Authorization", "X-Jazz-Session " + securityToken.securityToken);
		}
	
	}
	

}
