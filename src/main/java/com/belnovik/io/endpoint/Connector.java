/*
 * Builds client connections from a template bootstrap on the event manager's handle group, with a
 * pooled allocator, a connect timeout and the transport class the subclass returns from channel().
 * Each connect call clones the template and attaches an Initializer that holds the idle timeout
 * current at that moment. The Initializer installs idle detection, address recording, the caller's
 * handler, and then the idle-close and error handlers. The two listener classes tie connect
 * results and channel closes to promises by failing them. The handle group is read at
 * construction, so the event manager must already be started.
 */
package com.belnovik.io.endpoint;

import com.belnovik.io.util.handler.IdleStateEventCloseHandler;
import com.belnovik.io.util.handler.ReportErrorAndCloseHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap-configurator for client connections.
 */
public abstract class Connector<C extends Channel> {

    /**
     * Created when the class loads. An SSLException is rethrown unchecked, so class initialization
     * fails and every later use of Connector fails too.
     */
    public static final SslContext SSL_CONTEXT;

    static {
        try {
            SSL_CONTEXT = SslContext.newClientContext();
        } catch (SSLException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Logger LOGGER =
            LoggerFactory.getLogger(Connector.class);

    private static final int DEFAULT_CONNECT_TIMEOUT = 60000;
    private static final int DEFAULT_IDLE_TIMEOUT = 5000;

    static {
        // This block comes after LOGGER because static initializers run in textual order; the
        // earlier block runs while LOGGER is still null.
        LOGGER.debug("Client default SSL provider [{}].",
                     SslContext.defaultClientProvider());
        LOGGER.debug("Supported ciphers: {}", SSL_CONTEXT.cipherSuites());
    }

    /**
     * Channel close listener.
     */
    private static final EndpointUtil.CloseListener CLOSE_LISTENER =
            new EndpointUtil.CloseListener(LOGGER);

    /**
     * Handler that closes the channel upon idle timeout.
     */
    private static final ChannelHandler IDLE_CLOSE_HANDLER =
            new IdleStateEventCloseHandler(LOGGER);

    /**
     * Handler that handles errors that propagate up the pipeline.
     */
    private static final ChannelHandler ERROR_HANDLER =
            new ReportErrorAndCloseHandler(LOGGER, "Error handling channel.");

    private final Bootstrap bootstrap;

    /**
     * Field initializers run before the constructor body, so the template starts with a 60000 ms
     * connect timeout.
     */
    private volatile int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private volatile int idleTimeout = DEFAULT_IDLE_TIMEOUT;

    public Connector(final EventManager manager) {
        // channel() runs here, before subclass fields are set, so overrides must return a
        // constant.
        bootstrap = new Bootstrap()
                .group(manager.handleGroup())
                .option(ChannelOption.ALLOCATOR, new PooledByteBufAllocator(true))
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
                .channel(channel());
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
        // Changes the shared template, so only connect calls made afterwards use the new timeout.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout);
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(final int idleTimeout) {
        // Only stored here; each connect call copies the value into its Initializer, so channels
        // from earlier calls keep the old timeout.
        this.idleTimeout = idleTimeout;
    }

    public <V> Promise<V> newPromise() {
        // The promise is bound to whichever handle-group loop next() returns, not to the loop of
        // any particular channel.
        return bootstrap.group().next().newPromise();
    }

    public ChannelFuture connect(String host,
                                 int port,
                                 final ChannelHandler handler) {
        return bootstrap(handler).connect(host, port);
    }

    public ChannelFuture connect(InetAddress host,
                                 int port,
                                 final ChannelHandler handler) {
        return bootstrap(handler).connect(host, port);
    }

    public ChannelFuture connect(SocketAddress remoteAddress,
                                 final ChannelHandler handler) {
        return bootstrap(handler).connect(remoteAddress);
    }

    public ChannelFuture connect(SocketAddress remoteAddress,
                                 SocketAddress localAddress,
                                 ChannelHandler handler) {
        return bootstrap(handler).connect(remoteAddress, localAddress);
    }

    private Bootstrap bootstrap(final ChannelHandler handler) {
        // Cloning keeps per-call handlers out of the shared template. Passing the same handler
        // instance to two calls puts it in two pipelines, which Netty refuses unless the handler
        // is marked sharable.
        return bootstrap
                .clone()
                .handler(new Initializer(handler, idleTimeout));
    }

    protected abstract Class<? extends C> channel();

    private final class Initializer extends ChannelInitializer {

        private final ChannelHandler handler;
        private final int idleTimeout;

        private Initializer(ChannelHandler handler, int idleTimeout) {
            this.handler = handler;
            this.idleTimeout = idleTimeout;
        }

        @Override
        protected void initChannel(final Channel ch) throws Exception {
            ch.closeFuture().addListener(CLOSE_LISTENER);
            // The all-idle event fires after idleTimeout ms with no read or write (5000 by
            // default; 0 disables it). The setup handler records addresses on activation and then
            // removes itself. The idle-close and error handlers sit last, so they see what the
            // caller's handler passes on.
            ch.pipeline().addLast(
                    new IdleStateHandler(
                            0, 0,
                            idleTimeout, TimeUnit.MILLISECONDS
                    ),
                    EndpointUtil.ADDRESS_SETUP_HANDLER,
                    handler,
                    IDLE_CLOSE_HANDLER,
                    ERROR_HANDLER
            );
        }
    }

    public static class ChainedPromiseListener
            implements ChannelFutureListener {

        private final Promise promise;
        private final Logger logger;
        private final String successMessage;
        private final String failureMessage;

        public ChainedPromiseListener(
                final Promise promise,
                final Logger logger,
                final String successMessage,
                final String failureMessage
        ) {
            this.promise = promise;
            this.logger = logger;
            this.successMessage = successMessage;
            this.failureMessage = failureMessage;
        }

        @Override
        public void operationComplete(final ChannelFuture future) {
            // Success only logs and leaves the promise pending. Failure closes the channel and
            // fails the promise with the connect cause; tryFailure leaves an already completed
            // promise unchanged.
            if (future.isSuccess()) {
                logger.debug(successMessage);
            } else {
                logger.error(failureMessage, future.cause());
                future.channel().close();
                promise.tryFailure(future.cause());
            }
        }
    }

    public static class ChainedPromiseCloseListener
            implements GenericFutureListener<Future<Void>> {

        private final Promise[] promises;

        /**
         * The array is kept as passed. With no arguments the listener does nothing, and a single
         * Promise argument selects the constructor below.
         */
        public ChainedPromiseCloseListener(final Promise... promise) {
            this.promises = promise;
        }

        public ChainedPromiseCloseListener(final Promise promise) {
            this.promises = new Promise[] { promise };
        }

        @Override
        public void operationComplete(final Future<Void> future) {
            // Runs on any close outcome; null entries are skipped, and promises that already
            // completed stay as they are.
            for (Promise p : promises) {
                if (p != null) {
                    p.tryFailure(new Exception("Channel closed."));
                }
            }
        }
    }

    public static class Socket extends Connector<SocketChannel> {

        public Socket(EventManager manager) {
            super(manager);
        }

        @Override
        protected Class<? extends SocketChannel> channel() {
            return NioSocketChannel.class;
        }
    }

    public static class Local extends Connector<LocalChannel> {

        public Local(EventManager manager) {
            super(manager);
        }

        @Override
        protected Class<? extends LocalChannel> channel() {
            return LocalChannel.class;
        }
    }

}
