/*
 * Holds one forwarding rule: the local address to bind, the destination address, and three strings
 * (type, HTTP host, disconnect mode) that are stored but never read here. The string constructors
 * parse "host:port" text through TCPEndpoint.createAddress, which throws IllegalArgumentException
 * when the host or port is missing. All constructors end in the first one, and the getters return
 * the stored values unchanged.
 */
package com.zaldarex.proxy.tcp;

import java.net.InetSocketAddress;

public class Forwarding
{
  private final InetSocketAddress bindAddress;
  private final InetSocketAddress destinationAddress;
  private final String type;
  private final String disconnectMode;
  private final String httpHost;

  /**
   * The parameter order puts httpHost before disconnectMode, which is the reverse of the field
   * order, so callers must follow the signature.
   */
  public Forwarding(InetSocketAddress bindAddress, InetSocketAddress destinationAddress, String type, String httpHost,
      String disconnectMode)
  {
    this.bindAddress = bindAddress;
    this.destinationAddress = destinationAddress;
    this.type = type;
    this.disconnectMode = disconnectMode;
    this.httpHost = httpHost;
  }

  public Forwarding(String bindString, String host, int port, String type, String httpHost, String disconnectMode)
  {
    // Only the bind string is parsed here, so it must carry a port, while the destination comes
    // straight from the separate host and port.
    this(TCPEndpoint.createAddress(bindString), new InetSocketAddress(host, port), type, httpHost, disconnectMode);
  }

  public Forwarding(String bindString, String destinationString, String type, String httpHost, String disconnectMode)
  {
    this(TCPEndpoint.createAddress(bindString), TCPEndpoint.createAddress(destinationString), type, httpHost,
        disconnectMode);
  }

  /**
   * @return the bindAddress
   */
  public InetSocketAddress getBindAddress()
  {
    return bindAddress;
  }

  /**
   * @return the destinationAddress
   */
  public InetSocketAddress getDestinationAddress()
  {
    return destinationAddress;
  }

  /**
   * @return the type
   */
  public String getType()
  {
    return type;
  }

  /**
   * @return the disconnectMode
   */
  public String getDisconnectMode()
  {
    return disconnectMode;
  }

  /**
   * @return the http host
   */
  public String getHttpHost()
  {
    return httpHost;
  }

}
