package com.belnovik.io.endpoint;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Communication endpoint helper. Set up endpoint channel properties and provide
 * simple access to such properties.
 */
public class EndpointUtil {

    /**
     * Channel setup handler performing channel initialization on connection.
     */
    public static final ChannelHandler ADDRESS_SETUP_HANDLER =
            new ConnectSetupHandler();
    /**
     * Channel attribute key holding channel local endpoint address.
     */
    private static final AttributeKey<SocketAddress> LOCAL_ADDRESS =
            AttributeKey.valueOf(EndpointUtil.class, "localSocketAddress");
    /**
     * Channel attribute key holding channel remote address.
     */
    private static final AttributeKey<SocketAddress> REMOTE_ADDRESS =
            AttributeKey.valueOf(EndpointUtil.class, "remoteSocketAddress");
    /**
     * Channel attribute key holding configured idle timeout.
     */
    private static final AttributeKey<Long> IDLE_TIMEOUT =
            AttributeKey.valueOf(EndpointUtil.class, "idleTimeout");

    private EndpointUtil() {
        // Not meant to be instantiated.
    }

    /**
     * Get the local address bound to the given channel.
     *
     * @param map AttributeMap to retrieve address from.
     * @return Local channel socket address.
     */
    public static SocketAddress localAddress(final AttributeMap map) {
        // Null until the channel has been set up.
        return map.attr(LOCAL_ADDRESS).get();
    }

    /**
     * Get the remote address bound to the given channel.
     *
     * @param map Attribute map to retrieve address from.
     * @return Remote channel socket address.
     */
    public static SocketAddress remoteAddress(final AttributeMap map) {
        return map.attr(REMOTE_ADDRESS).get();
    }

    /**
     * Get idle timeout specified for the channel with given attributes.
     *
     * @param map Attribute map to retrieve timeout from.
     * @return Idle timeout specified for the given channel attributes.
     */
    public static long idleTimeout(final AttributeMap map) {
        // Only channels set up with an endpoint carry this value. On other channels, such as
        // connector channels, the null unboxes and throws NullPointerException.
        return map.attr(IDLE_TIMEOUT).get();
    }

    /**
     * Check whether the current channel is in fact a secure channel.
     *
     * @return Whether current channel is secure.
     */
    public static boolean isSecure(final ChannelHandlerContext ctx) {
        // True whenever an SslHandler is in the pipeline, whatever its handshake state.
        return ctx.pipeline().get(SslHandler.class) != null;
    }

    /**
     * Check whether the specified channel is in fact a secure channel.
     *
     * @return Whether specified channel is secure.
     */
    public static boolean isSecure(final Channel channel) {
        return channel.pipeline().get(SslHandler.class) != null;
    }

    /**
     * Retrieve the remote IP address of the channel with the given attributes.
     *
     * @param map Channel attributes to retrieve address from.
     * @return Remote address of the channel with the given attributes.
     */
    public static InetAddress remoteIpOf(final AttributeMap map) {
        // Only for socket channels. A local address fails the cast with ClassCastException, and an
        // unset address gives NullPointerException.
        return ((InetSocketAddress) remoteAddress(map)).getAddress();
    }

    /**
     * Set up communication endpoint channel.
     *
     * @param channel Channel to set up.
     * @param endpoint Endpoint providing the idle timeout.
     */
    static void setupEndpointChannel(final Channel channel,
                                     final Endpoint endpoint) {
        setupChannel(channel);
        // Stored per channel so the accept-time timeout stays with it even if the endpoint changes
        // later.
        channel.attr(IDLE_TIMEOUT).set(endpoint.idleTimeout());
    }

    /**
     * Set up channel.
     *
     * @param channel Channel to set up.
     */
    static void setupChannel(final Channel channel) {
        SocketAddress local = channel.localAddress();
        SocketAddress remote = channel.remoteAddress();

        // Both addresses must exist; an unconnected channel is rejected rather than recorded with
        // nulls.
        if (local == null || remote == null) {
            throw new IllegalStateException("Disconnected channel.");
        }

        // Recorded in attributes so listeners and handlers read them through the helpers above.
        channel.attr(LOCAL_ADDRESS).set(local);
        channel.attr(REMOTE_ADDRESS).set(remote);
    }

    /**
     * Close listener that logs channel close result.
     */
    public static final class CloseListener implements ChannelFutureListener {

        private final Logger logger;

        public CloseListener(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void operationComplete(final ChannelFuture future)
                throws Exception {
            // Addresses are null when the channel closed before setup, for example after a failed
            // connect, and are logged as such.
            SocketAddress local = localAddress(future.channel());
            SocketAddress remote = remoteAddress(future.channel());
            if (future.isSuccess()) {
                logger.debug("Connection closed: [{}]-[{}].", local, remote);
            } else {
                logger.warn("Connection close failed: [{}]-[{}].", local, remote);
                logger.warn("Close failure cause:", future.cause());
            }
        }
    }

    /**
     * A simple listener that logs write failures.
     */
    public static class WriteFailureListener implements ChannelFutureListener {

        /**
         * Matched exactly against the exception message; any other wording is logged as an error.
         */
        private static final List<String> RESET_MESSAGES =
                Collections.unmodifiableList(
                        Arrays.asList(
                                "Connection reset by peer",
                                "Broken pipe"
                        )
                );

        private final Logger logger;

        public WriteFailureListener(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            if (!future.isSuccess()) {
                Channel channel = future.channel();
                SocketAddress local = localAddress(channel);
                SocketAddress remote = remoteAddress(channel);
                String msg = String.format(
                        "Channel write from [%s] to [%s] failed.",
                        local, remote
                );
                Throwable cause = future.cause();
                // Peer resets log at debug only, and every write failure closes the channel.
                if (cause instanceof IOException &
                        RESET_MESSAGES.contains(cause.getMessage())) {
                    logger.debug(msg + " " + cause.getMessage());
                } else {
                    logger.error(msg, cause);
                }
                channel.close();
            }
        }
    }

    /**
     * Handler performing channel setup once connection is established.
     */
    @ChannelHandler.Sharable
    private static final class ConnectSetupHandler
            extends ChannelHandlerAdapter {

        /**
         * One instance is shared by all connector pipelines, hence sharable.
         */
        @Override
        public void channelActive(ChannelHandlerContext ctx)
                throws Exception {
            // Removes itself first so setup runs once per channel.
            ctx.pipeline().remove(this);
            setupChannel(ctx.channel());
            // Fired only after setup, so later handlers see addresses already set. If setup
            // throws, channelActive is not passed on.
            ctx.fireChannelActive();
        }
    }
}
