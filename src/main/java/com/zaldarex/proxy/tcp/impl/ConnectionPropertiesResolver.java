/*
 * Declares how a Netty channel is mapped to its ConnectionProperties.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;

import org.jboss.netty.channel.Channel;

public interface ConnectionPropertiesResolver {

	public abstract ConnectionProperties resolve(Channel channel);

}
