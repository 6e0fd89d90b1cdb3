package com.belnovik.io.endpoint;

import com.belnovik.io.util.handler.ConnectionResetHandler;
import com.belnovik.io.util.handler.IdleStateEventCloseHandler;
import com.belnovik.io.util.handler.ReportErrorAndCloseHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection acceptor.
 * <p/>
 * Abstracts accept logic and handles channel internal setup of incoming child
 * channels.
 */
public abstract class Acceptor<C extends Channel, A extends SocketAddress, E extends Endpoint<C, A>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Acceptor.class);

    private static final EndpointUtil.CloseListener CLOSE_LISTENER =
            new EndpointUtil.CloseListener(LOGGER);

    /**
     * These handler instances are added to every child pipeline, so each must be sharable.
     */
    private static final ChannelHandler RESET_HANDLER =
            new ConnectionResetHandler(LOGGER);
    private static final ChannelHandler IDLE_CLOSE_HANDLER =
            new IdleStateEventCloseHandler(LOGGER);
    private static final ChannelHandler ERROR_HANDLER =
            new ReportErrorAndCloseHandler(LOGGER, "Error handling channel.");

    /**
     * Endpoints and their bound server channels are kept in step under this object's lock.
     * Endpoints are map keys, and Abstract endpoints do not override equals, so removal needs the
     * instance that was added.
     */
    private final List<E> endpoints = new ArrayList<E>();
    private final Map<E, C> channels = new HashMap<E, C>();
    /**
     * Live read-only view, so callers see later additions and removals.
     */
    private final List<E> readOnlyEndpoints =
            Collections.unmodifiableList(endpoints);

    /**
     * One pooled allocator, preferring direct buffers, serves both the listening channels and
     * their accepted children.
     */
    private final PooledByteBufAllocator allocator =
            new PooledByteBufAllocator(true);

    private final ServerBootstrap bootstrap = new ServerBootstrap();

    public Acceptor(EventManager manager) {
        this.bootstrap
                .group(manager.acceptGroup(), manager.handleGroup())
                .option(ChannelOption.ALLOCATOR, allocator);
        // Runs before subclass field initializers, so implementations must not depend on their own
        // instance fields.
        setup(bootstrap);
    }

    public synchronized void addEndpoint(final E endpoint) {
        // The child handler is set on the shared bootstrap and picked up by this bind, and the
        // lock keeps another call from swapping it in between. A failed bind throws here, before
        // the endpoint is recorded.
        @SuppressWarnings("unchecked")
        C channel = (C) bootstrap
                .childHandler(new ChildInitializer(endpoint))
                .bind(endpoint.listenAddress())
                .syncUninterruptibly()
                .channel();
        endpoints.add(endpoint);
        channels.put(endpoint, channel);
        LOGGER.debug("Endpoint added. Listen address: [{}].",
                     endpoint.listenAddress());
    }

    public synchronized void removeEndpoint(final E endpoint) {
        // The endpoint must have been added. For an unknown one the map returns null and this call
        // throws.
        closeAndWait(channels.remove(endpoint));
        endpoints.remove(endpoint);
        LOGGER.debug("Endpoint removed: Listen address: [{}].",
                     endpoint.listenAddress());
    }

    public synchronized void setEndpoints(final Collection<E> endpoints) {
        LOGGER.debug("Updating endpoint list..");
        // All current listeners are closed first, so a kept address can be bound again. If a later
        // bind fails, endpoints before it stay bound and the rest are not added.
        channels.values().forEach(Acceptor::closeAndWait);
        channels.clear();
        this.endpoints.clear();
        endpoints.forEach(this::addEndpoint);
        LOGGER.debug("Endpoint list updated.");
    }

    /**
     * Closes a listener and waits until its address is free. The socket is released only once the
     * listener's event loop selects again after the close, and a scheduled task runs after that.
     */
    private static void closeAndWait(Channel channel) {
        channel.close().syncUninterruptibly();
        channel.eventLoop().schedule(() -> { }, 0, TimeUnit.MILLISECONDS).syncUninterruptibly();
    }

    public List<E> getEndpoints() {
        return readOnlyEndpoints;
    }

    /**
     * Configure a newly created server bootstrap.
     * This method is invoked in the constructor to convey the concrete
     * transport that the acceptor is designed for.
     *
     * @param bootstrap Server bootstrap to configure.
     */
    protected abstract void setup(final ServerBootstrap bootstrap);

    /**
     * Initialize an accepted child channel.
     * <p/>
     * Additional transport-specific child channel setup may be performed here.
     *
     * @param channel Channel to set up.
     */
    protected abstract void initChild(final C channel);

    /**
     * Second stage of child channel initialization.
     * This method should only be overridden if additional hookup is required.
     *
     * @param endpoint Endpoint accepted by the specified channel.
     * @param channel Channel to complete initialization on.
     * @throws Exception Upon initialization error.
     */
    protected void onChildAccepted(E endpoint, C channel) throws Exception {
        // Children use the same allocator as the listening channel.
        channel.config().setAllocator(allocator);
        initChild(channel);
        endpoint.initChannel(channel);
        ChannelPipeline pipeline = channel.pipeline();
        // Added after the endpoint's handlers but at the head. The order becomes reset handler,
        // idle detector, endpoint handlers, then idle-close and error handlers. A timeout of 0
        // disables idle detection.
        pipeline.addFirst(
                new IdleStateHandler(
                        0, 0,
                        endpoint.idleTimeout(), TimeUnit.MILLISECONDS
                )
        );
        // Goes in front of the idle detector.
        pipeline.addFirst(RESET_HANDLER);
        // At the tail, so they see idle events and exceptions the endpoint handlers pass on.
        pipeline.addLast(IDLE_CLOSE_HANDLER, ERROR_HANDLER);
    }

    /**
     * Per-endpoint child initializer; each bound listener keeps its own instance carrying its
     * endpoint.
     */
    private final class ChildInitializer extends ChannelInitializer<C> {

        final E endpoint;

        private ChildInitializer(E endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        protected void initChannel(C ch) {
            // Set up channel internals.
            EndpointUtil.setupEndpointChannel(ch, endpoint);
            LOGGER.debug(
                    "Accepting connection: [{}]-[{}].",
                    EndpointUtil.localAddress(ch), EndpointUtil.remoteAddress(ch)
            );
            // Registered before the second stage so a failed accept is still logged on close. An
            // IllegalStateException from the setup above is not caught here.
            ch.closeFuture().addListener(CLOSE_LISTENER);
            try {
                onChildAccepted(endpoint, ch);
            } catch (Exception e) {
                // A second-stage failure closes the child instead of leaving it half initialized.
                ch.close();
                LOGGER.error("Connection accept failed.", e);
            }
        }
    }

    /**
     * Local acceptor.
     */
    public static class Local
            extends Acceptor<LocalChannel, LocalAddress, Endpoint.Local> {

        public Local(EventManager manager) {
            super(manager);
        }

        @Override
        protected void setup(ServerBootstrap bootstrap) {
            bootstrap.channel(LocalServerChannel.class);
        }

        @Override
        protected void initChild(final LocalChannel channel) {
            // No-op.
        }
    }

    /**
     * Socket acceptor.
     */
    public static class Socket
            extends Acceptor<SocketChannel, InetSocketAddress, Endpoint.Socket> {

        public Socket(EventManager manager) {
            super(manager);
        }

        @Override
        protected void setup(ServerBootstrap bootstrap) {
            // SO_BACKLOG bounds the queue of connections not yet accepted.
            bootstrap
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 128);
        }

        @Override
        protected void initChild(final SocketChannel channel) {
            // Relative weights: connection time matters least, then latency, with bandwidth most
            // important.
            channel.config().setPerformancePreferences(0, 1, 2);
        }
    }

}
