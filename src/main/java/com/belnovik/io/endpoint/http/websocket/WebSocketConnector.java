/*
 * Opens client WebSocket connections over a Connector.Socket, optionally through an HTTP CONNECT
 * proxy. connect picks the TCP destination (the proxy when the config asks for it) and installs a
 * per-connection WebSocketHandler. The future it returns completes only after the TCP connect, the
 * optional proxy CONNECT and the WebSocket handshake have all succeeded. Once the channel is
 * active, the handler tunnels through the proxy if needed, performs the handshake, then places the
 * caller's handler behind itself. From then on it converts between frames and bytes, optionally
 * keeps the link alive with ping/pong, and records the peer's close status for closeStatus.
 */
package com.belnovik.io.endpoint.http.websocket;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.endpoint.http.HttpProxyConfig;
import com.belnovik.io.endpoint.http.HttpProxyConnector;
import com.belnovik.io.endpoint.http.HttpUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.ChannelPromiseAggregator;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class WebSocketConnector {
    /**
     * Holds the status from the peer's close frame, set in readFrame and read back through
     * closeStatus.
     */
    private static final AttributeKey<WebSocketCloseStatus> CLOSE_STATUS =
            AttributeKey.valueOf(WebSocketConnector.class, "close_status");

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketConnector.class);
    /**
     * A shared listener attached to outgoing ping and pong writes.
     */
    private static final EndpointUtil.WriteFailureListener ON_WRITE = new EndpointUtil.WriteFailureListener(LOGGER);

    private final Connector.Socket connector;
    private final HttpProxyConfig proxyConfig;

    public WebSocketConnector(Connector.Socket connector) {
        this(connector, null);
    }

    public WebSocketConnector(Connector.Socket connector, HttpProxyConfig proxyConfig) {
        this.connector = connector;
        this.proxyConfig = proxyConfig;
    }

    public ChannelFuture connect(URI uri, String protocol, ChannelHandler handler) {
        return connect(uri, protocol, handler, false);
    }

    /**
     * The socket address comes from the URI even when a proxy is used, because its host name
     * decides shouldProxy. With a proxy, only the TCP destination changes to the proxy's host and
     * port.
     */
    public ChannelFuture connect(URI uri, String protocol, ChannelHandler handler, boolean keepAlive) {
        InetSocketAddress address = HttpUtil.addressOf(uri);
        String host = address.getHostName();
        int port = address.getPort();
        boolean proxy = false;

        if (proxyConfig != null && proxyConfig.shouldProxy(host)) {
            proxy = true;
            host = proxyConfig.host();
            port = proxyConfig.port();
        }

        // The handler keeps the original URI, so the CONNECT target and the handshake still name
        // the real server when TCP goes to the proxy.
        WebSocketHandler webSocketHandler = new WebSocketHandler(uri, protocol, handler, keepAlive, connector.getIdleTimeout(), proxy);
        return connector
                .connect(host, port, webSocketHandler)
                .addListener(WebSocketConnector::onConnected);
    }

    /**
     * Returns null until a close frame has been recorded under this key on the given map.
     */
    public static WebSocketCloseStatus closeStatus(AttributeMap map) {
        return map.attr(CLOSE_STATUS).get();
    }

    private static void onConnected(Future<? super Void> future) {
        if (future.isSuccess()) {
            LOGGER.debug("Connected.");
        } else {
            LOGGER.error("Connection Failed.", future.cause());
        }
    }

    /**
     * Per-connection state machine. handShaker stays null until the handshake starts, which lets
     * onResponse tell the proxy's reply from the handshake reply.
     */
    private static class WebSocketHandler extends ChannelHandlerAdapter {
        private final URI uri;
        private final String protocol;
        private final ChannelHandler handler;
        private final boolean keepAlive;
        private final int idleTimeout;
        private final boolean proxy;
        private final InetSocketAddress target;

        private ScheduledFuture keepAliveTask;
        private WebSocketClientHandshaker handShaker;
        private ChannelPromise handshakePromise;
        private Connector.ChainedPromiseCloseListener closeListener;

        private HttpProxyConnector proxyConnector;
        private ChannelPromise proxyPromise;

        public WebSocketHandler(URI uri, String protocol, ChannelHandler handler, boolean keepAlive, int idleTimeout, boolean proxy) {
            this.uri = uri;
            this.protocol = protocol;
            this.handler = handler;
            this.keepAlive = keepAlive;
            this.idleTimeout = idleTimeout;
            this.proxy = proxy;
            this.target = HttpUtil.addressOf(uri);
        }

        /**
         * Splits the caller's promise into parts: it succeeds only when the TCP connect, the
         * handshake and, when proxied, the CONNECT write all succeed, and it fails if any of them
         * fails.
         */
        @Override
        public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) {
            ChannelPromiseAggregator aggregator = new ChannelPromiseAggregator(promise);
            ChannelPromise connectPromise = ctx.newPromise();
            aggregator.add(connectPromise, handshakePromise = ctx.newPromise());
            if (proxy) {
                aggregator.add(proxyPromise = ctx.newPromise());
            }
            ctx.connect(remoteAddress, localAddress, connectPromise);
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            if (proxy) {
                connectToProxy(ctx);
            } else {
                initiateHandshake(ctx);
            }

            // proxyPromise is null when no proxy is used. The listener stays on the close future
            // until the handshake succeeds, and onResponse then removes it.
            closeListener = new Connector.ChainedPromiseCloseListener(handshakePromise, proxyPromise);
            ctx.channel().closeFuture().addListener(closeListener);

            ctx.fireChannelActive();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // FullHttpResponse objects come from the aggregator before the upgrade; after
            // finishHandshake, the codec installed by the handshaker delivers WebSocketFrame
            // objects instead.
            if (msg instanceof FullHttpResponse) {
                onResponse(ctx, (FullHttpResponse) msg);
            } else if (msg instanceof WebSocketFrame) {
                readFrame(ctx, (WebSocketFrame) msg);
            } else {
                throw new IllegalArgumentException("Unexpected message: " + msg);
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            // Lets the caller's handler write raw ByteBuf payloads, which go out as binary frames;
            // anything else, such as frames, passes through unchanged.
            if (msg instanceof ByteBuf) {
                ctx.write(new BinaryWebSocketFrame((ByteBuf) msg), promise);
            } else {
                ctx.write(msg, promise);
            }
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            // Stops the pending keep-alive ping so it does not fire on a context whose handler has
            // been removed.
            if (keepAliveTask != null) {
                keepAliveTask.cancel(true);
            }
            super.handlerRemoved(ctx);
        }

        private void onResponse(ChannelHandlerContext ctx, FullHttpResponse response) {
            try {
                // In the proxied path the first response is the proxy's CONNECT reply. finish
                // throws on a non-200 status, and the exception propagates out of channelRead.
                if (proxy && handShaker == null) {
                    proxyConnector.finish(ctx, response);
                    LOGGER.info("Connected to proxy.");
                    initiateHandshake(ctx);
                } else {
                    handShaker.finishHandshake(ctx.channel(), response);
                    LOGGER.info("Handshake success.");
                    // Added after this handler so it receives the payloads that readFrame forwards
                    // and the bytes it writes are framed by write.
                    ctx.pipeline().addAfter(ctx.name(), "websocketConnectionHandler", handler);
                    ctx.channel().closeFuture().removeListener(closeListener);
                    handshakePromise.setSuccess();
                    // The first ping goes out at once; each pong received schedules the next one.
                    if (keepAlive) {
                        ping(ctx);
                    }
                }
            } finally {
                // The aggregated response is owned here, so it is released on every path,
                // including when finish or finishHandshake throws.
                ReferenceCountUtil.release(response);
            }
        }

        private void readFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
            if (frame instanceof CloseWebSocketFrame) {
                CloseWebSocketFrame closeFrame = (CloseWebSocketFrame) frame;
                ctx.attr(CLOSE_STATUS).set(new WebSocketCloseStatus(closeFrame));
                // Hands the received close frame to the handshaker, which echoes it and ends the
                // connection.
                handShaker.close(ctx.channel(), closeFrame);
            } else if (frame instanceof PingWebSocketFrame) {
                // The pong reuses the ping's payload buffer, and ownership passes with the write,
                // so the ping frame is not released here.
                ctx.writeAndFlush(new PongWebSocketFrame(frame.content())).addListener(ON_WRITE);
            } else if (frame instanceof PongWebSocketFrame) {
                frame.release();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Pong Received.");
                }
                // The next ping fires after half the idle timeout, so a 30000 ms timeout gives
                // 15000 ms between a pong and the next ping.
                keepAliveTask = ctx.channel().eventLoop().schedule(() -> ping(ctx), idleTimeout / 2, TimeUnit.MILLISECONDS);
            } else if (frame instanceof BinaryWebSocketFrame) {
                // Retaining the payload before releasing the frame leaves its count unchanged, so
                // the next handler owns and must release the forwarded ByteBuf. Text frames are
                // forwarded the same way as raw bytes.
                ctx.fireChannelRead(frame.content().retain());
                frame.release();
            } else if (frame instanceof TextWebSocketFrame) {
                ctx.fireChannelRead(frame.content().retain());
                frame.release();
            } else {
                // Other frame types, such as continuation frames, are released before the
                // exception so the buffer is freed.
                frame.release();
                throw new UnsupportedOperationException("Got unsupported frame: " + frame);
            }
        }

        private void connectToProxy(ChannelHandlerContext ctx) {
            proxyConnector = new HttpProxyConnector();
            Connector.ChainedPromiseListener listener = new Connector.ChainedPromiseListener(proxyPromise,
                    LOGGER, "Proxy connect initiated.", "Proxy connect failed.");
            // The proxy promise completes when the CONNECT request is written; the reply is
            // handled later in onResponse.
            proxyConnector.handle(ctx, target, proxyPromise).addListener(listener);
        }

        private void initiateHandshake(ChannelHandlerContext ctx) {
            boolean secure = uri.getScheme().equals("wss");
            ChannelPipeline pipeline = ctx.pipeline();
            // The "codec" and "aggregator" names must be free, because Netty rejects duplicate
            // handler names. In the proxied path HttpProxyConnector.finish runs first and removes
            // its handlers by class.
            pipeline.addBefore(ctx.name(), "codec", new HttpClientCodec());
            if (secure) {
                // The SSL handler is placed before the HTTP decoder, so inbound bytes are
                // decrypted before HTTP parsing and outbound HTTP is encrypted last.
                pipeline.addBefore(pipeline.context(HttpResponseDecoder.class).name(),
                        "ssl", Connector.SSL_CONTEXT.newHandler(ctx.alloc()));
            }
            // The handshake response may carry at most 512 content bytes.
            pipeline.addBefore(ctx.name(), "aggregator", new HttpObjectAggregator(512));

            // Uses version 13 with the requested subprotocol, no extensions and no extra headers;
            // the handshake promise then follows the handshake write.
            handShaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, protocol, false, null);
            Connector.ChainedPromiseListener listener = new Connector.ChainedPromiseListener(handshakePromise,
                    LOGGER, "Handshake initiated.", "Handshake failed.");
            handShaker.handshake(ctx.channel()).addListener(listener);
        }

        private static void ping(ChannelHandlerContext ctx) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Pinging..");
            }
            // Setting the writer index to 64 gives the ping 64 readable bytes that are never
            // written.
            PingWebSocketFrame ping = new PingWebSocketFrame(ctx.alloc().buffer(64).writerIndex(64));
            ctx.writeAndFlush(ping).addListener(ON_WRITE);
        }
    }

    @SuppressWarnings("unused")
    public static final class WebSocketCloseStatus {
        public final String reason;
        public final int code;

        /**
         * Copies the close code and reason from the peer's close frame as received.
         */
        private WebSocketCloseStatus(CloseWebSocketFrame frame) {
            this.reason = frame.reasonText();
            this.code = frame.statusCode();
        }
    }
}
