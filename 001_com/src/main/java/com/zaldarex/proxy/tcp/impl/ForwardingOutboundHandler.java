/*
 * Relays bytes arriving from the destination back to the client-facing channel and reports them to
 * registered listeners. Each reply is handled under the lock passed in at construction, so for
 * other holders of that lock the listener notification and the write to inboundChannel form one
 * step. When per-message routing is on, message properties are extracted for each reply, and the
 * first reply triggers the connection-established notification. In that mode a close or error on
 * the destination side leaves the client channel open; otherwise it closes the client channel and
 * ends the connection.
 */
package com.zaldarex.proxy.tcp.impl;

import com.zaldarex.proxy.tcp.ConnectionProperties;
import com.zaldarex.proxy.tcp.ListenerRegistry;
import com.zaldarex.proxy.tcp.MessageProperties;
import com.zaldarex.proxy.tcp.PropertiesExtractor;
import com.zaldarex.proxy.tcp.ProxyUtils;
import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.util.concurrent.locks.Lock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Handles the traffic coming back from the destination
 */
public class ForwardingOutboundHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory
            .getLogger(ForwardingOutboundHandler.class);

    private final Channel inboundChannel;
    private final Lock trafficLock;
    private final ListenerRegistry listenerRegistry;
    private final ConnectionPropertiesResolver connectionPropertiesResolver;
    private final boolean perMessageRouting;
    private final PropertiesExtractor propertiesExtractor;
    /**
     * Set only on the first reply seen in per-message mode and never reset, so the established
     * notification fires at most once for this handler instance.
     */
    private boolean seenFirstReply = false;

    public ForwardingOutboundHandler(final Channel inboundChannel,
                                     final Lock trafficLock,
                                     ListenerRegistry listenerRegistry,
                                     ConnectionPropertiesResolver connectionPropertiesResolver,
                                     boolean perMessageRouting,
                                     PropertiesExtractor propertiesExtractor) {
        this.inboundChannel = inboundChannel;
        this.trafficLock = trafficLock;
        this.listenerRegistry = listenerRegistry;
        this.connectionPropertiesResolver = connectionPropertiesResolver;
        this.perMessageRouting = perMessageRouting;
        this.propertiesExtractor = propertiesExtractor;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {

        final ChannelBuffer msg = (ChannelBuffer) e.getMessage();

        final Channel channel = e.getChannel();
        // Connection properties are resolved from the destination-side channel that delivered this
        // reply, not from inboundChannel.
        final ConnectionProperties cp = connectionPropertiesResolver.resolve(channel);
        try {
            trafficLock.lock();

            long timestamp = System.currentTimeMillis();
            // Stays null when per-message routing is off or extraction fails, and the listener
            // calls below then receive null properties.
            MessageProperties messageProperties = null;
            if (perMessageRouting) {
                try {
                    messageProperties = propertiesExtractor.extractProperties(msg, false, cp);
                } catch (Exception ex) {
                    // A failed extraction is only logged, and the reply is still notified and
                    // forwarded below.
                    log.log(Level.WARNING, ex, "Unable to extract properties from message");
                }
                if (!seenFirstReply) {
                    // Listeners are told of the established connection only on the first reply.
                    listenerRegistry.notifyListenersOfConnectionEstablished(cp, messageProperties, timestamp);
                    seenFirstReply = true;
                }
            }

            // The destination address is passed first and the source second because this data
            // flows from the destination back to the client.
            if (listenerRegistry.hasListenersFor(cp, messageProperties)) {
                listenerRegistry.
                        notifyListenersOfTraffic(
                                cp,
                                messageProperties,
                                timestamp,
                                cp.getBaseDestinationAddress(),
                                cp.getSourceAddress(),
                                ProxyUtils.copyReadableDataFrom(msg));
            }

            // The write happens after listeners are notified and while the lock is still held, so
            // no other lock holder can write between the notification and this write.
            inboundChannel.write(msg);

        } finally {
            trafficLock.unlock();
        }
    }


    @Override
    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        final Channel channel = e.getChannel();
        final ConnectionProperties cp = connectionPropertiesResolver.resolve(channel);

        log.log(Level.INFO, "Channel closed at destination: " + channel.getRemoteAddress());

        // In per-message mode a destination close is only logged: the client channel stays open
        // and listeners get no closed notification.
        if (!perMessageRouting) {
            // only close inbound channel if we're not using per-message routing
            ProxyUtils.closeOnFlush(inboundChannel);

            listenerRegistry.cleanupAndNotifyListenersOfConnectionClosed(cp, System.currentTimeMillis());
        }
    }

    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
        final Channel channel = e.getChannel();
        final ConnectionProperties cp = connectionPropertiesResolver.resolve(channel);
        log.log(Level.WARNING,
                        e.getCause(),
                        "ForwardingOutboundHandler#exceptionCaught, correlationId: " + cp.getCorrelationId());
        // The destination channel is always closed once its queued writes flush; the client
        // channel follows only outside per-message mode, as in channelClosed.
        ProxyUtils.closeOnFlush(e.getChannel());

        if (!perMessageRouting) {
            ProxyUtils.closeOnFlush(inboundChannel);
        }
    }
}
