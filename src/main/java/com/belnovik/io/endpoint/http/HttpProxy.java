/*
 * Forwards one HTTP request from an accepted channel to a target given by a Resolver, either
 * directly or through an upstream HTTP proxy chosen by HttpProxyConfig. An outbound connection is
 * opened with a ForwardProxyHandler. Once that channel is active, the handler adds the HTTP
 * encoder and decoder, and TLS when secure. It may first hand off to HttpProxyConnector and wait
 * for the proxy's response before writing the request. When the connection succeeds,
 * ConnectListener adds a ProxyHandler to the inbound channel, and from then on bytes are relayed
 * both ways. The request is retained once for each of these two asynchronous owners.
 */
package com.belnovik.io.endpoint.http;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.endpoint.handler.ProxyHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpProxy.class);

    /**
     * Holds the resolved target on the inbound context, used for log lines.
     */
    private static final AttributeKey<SocketAddress> TARGET = AttributeKey.valueOf(HttpProxy.class, "target");

    private static final EndpointUtil.WriteFailureListener WRITE_FAILURE_LISTENER =
            new EndpointUtil.WriteFailureListener(LOGGER);

    private final Resolver resolver;
    private final Connector.Socket connector;
    private final boolean useProxyHeaders;
    private final HttpProxyConfig proxyConfig;

    public HttpProxy(Resolver resolver, Connector.Socket connector) {
        this(resolver, connector, false);
    }

    public HttpProxy(Resolver resolver, Connector.Socket connector, boolean useProxyHeaders) {
        this(resolver, connector, useProxyHeaders, null);
    }

    public HttpProxy(Resolver resolver, Connector.Socket connector, boolean useProxyHeaders,
                     HttpProxyConfig proxyConfig) {
        this.resolver = resolver;
        this.connector = connector;
        this.useProxyHeaders = useProxyHeaders;
        this.proxyConfig = proxyConfig;
    }

    public boolean handle(ChannelHandlerContext ctx, FullHttpRequest request) {
        return handle(ctx, request, false);
    }

    /**
     * Returns false only when the resolver finds no target. True means a connection attempt has
     * started, and its outcome is handled by the listeners.
     */
    public boolean handle(ChannelHandlerContext ctx, FullHttpRequest request, boolean secure) {
        SocketAddress target = resolver.resolve(ctx.channel());

        if (target == null) {
            return false;
        }

        ctx.attr(TARGET).set(target);

        SocketAddress connectTarget = target;

        LOGGER.debug("Forwarding [{}] request from [{}] to [{}].",
                HttpEndpoint.request(ctx).method(), EndpointUtil.remoteAddress(ctx), target);

        boolean proxy = false;

        // With no proxyConfig the connection is always direct. When proxied, the socket goes to
        // the proxy, while target is still passed on for the request line and Host.
        if (this.proxyConfig != null && this.proxyConfig.shouldProxy(target)) {
            connectTarget = proxyConfig.address;
            proxy = true;
        }

        // Each retain gives one extra reference to a separate owner. The ForwardProxyHandler copy
        // is consumed by writing it upstream, or released by that handler when its connect fails
        // or it is removed unwritten. The ConnectListener copy is released in onSuccess or
        // onFailure. The caller's own reference is untouched.
        connector.connect(connectTarget, new ForwardProxyHandler(
                ctx.channel(),
                target,
                request.retain(),
                secure,
                useProxyHeaders,
                proxy
        )).addListener(new ConnectListener(ctx, request.retain()));

        return true;
    }

    public interface Resolver {

        SocketAddress resolve(Channel channel);
    }

    private static class ConnectListener implements ChannelFutureListener {

        final FullHttpRequest request;
        final ChannelHandlerContext reverse;

        ConnectListener(ChannelHandlerContext reverse, FullHttpRequest request) {
            this.reverse = reverse;
            this.request = request;
        }

        @Override
        public final void operationComplete(ChannelFuture future) {
            // The future passed to operationComplete is expected to be done already.
            assert future.isDone();
            if (future.isSuccess()) {
                onSuccess(future.channel());
            } else {
                onFailure(future.cause());
            }
        }

        void onSuccess(Channel forward) {
            LOGGER.debug("Connection established to [{}].", reverse.attr(TARGET).get());

            // The outbound channel already relays responses back through ForwardProxyHandler. This
            // adds the client-to-target direction.
            reverse.pipeline().addLast(new ProxyHandler(forward));
            request.release();
        }

        void onFailure(Throwable cause) {
            LOGGER.debug("Failed to connect to host [{}].", reverse.attr(TARGET).get());
            LOGGER.warn("Error connecting to host.", cause);

            // An error reply is sent only if the client is still connected. The listener's own
            // reference is released either way.
            if (reverse.channel().isOpen()) {
                HttpUtil.flushInternalErrorAndClose(reverse, request);
            }

            request.release();
        }
    }

    private static class ForwardProxyHandler extends ProxyHandler {

        final InetSocketAddress target;
        final FullHttpRequest request;
        final boolean secure;
        final boolean proxy;
        /**
         * True from the start of the proxy handshake until the proxy's response has been accepted
         * in channelRead.
         */
        boolean connectPending = false;
        /**
         * True until the request is handed to the write path or released. This guards against
         * releasing it twice.
         */
        boolean ownsRequest = true;

        HttpProxyConnector proxyConnector;

        ForwardProxyHandler(Channel peer, SocketAddress target, FullHttpRequest request,
                            boolean secure, boolean proxyHeaders, boolean proxy) {
            super(peer);

            // Throws ClassCastException unless the resolver returned an InetSocketAddress.
            this.target = (InetSocketAddress) target;
            this.request = request;
            this.secure = secure;
            this.proxy = proxy;

            // Marks the request not keep-alive, so the upstream side can close after one response.
            HttpHeaderUtil.setKeepAlive(request, false);

            if (proxyHeaders) {
                HttpHeaders headers = request.headers();

                // X-Forwarded-For is set only when the client's remote address is known.
                SocketAddress remoteAddress = EndpointUtil.remoteAddress(peer);
                if (remoteAddress != null) {
                    // The client's bare IP address, without port.
                    headers.set("X-Forwarded-For",
                            EndpointUtil.remoteIpOf(peer).getHostAddress());
                }

                headers.set("X-Forwarded-Proto", HttpUtil.isSecure(peer, request) ? "https" : "http");
            }
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);

            // There are three cases. A secure request through a proxy starts a handshake with the
            // proxy and holds the request until its response arrives. A plain request through a
            // proxy is sent with an absolute URI. A direct request is sent unchanged.
            if (proxy && secure) {
                proxyConnector = new HttpProxyConnector();

                ChannelPromise proxyPromise = ctx.newPromise();
                Connector.ChainedPromiseListener listener = new Connector.ChainedPromiseListener(
                        proxyPromise,
                        LOGGER,
                        "Proxy connect initiated.",
                        "Proxy connect failed."
                );

                proxyConnector.handle(ctx, target, proxyPromise).addListener(listener);
                connectPending = true;
            } else if (proxy) {
                writeRequest(ctx, true);
            } else {
                writeRequest(ctx, false);
            }
        }

        @Override
        public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
                            ChannelPromise promise) {
            // A channel whose connect failed is never closed, so handlerRemoved does not run for it.
            promise.addListener(f -> {
                // handlerRemoved may also call releaseUnwritten, and the ownsRequest flag keeps
                // the release to one.
                if (!f.isSuccess()) {
                    releaseUnwritten();
                }
            });
            ctx.connect(remoteAddress, localAddress, promise);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) {
            // The superclass notifies the inbound channel's ProxyHandler that this side is gone.
            super.handlerRemoved(ctx);
            releaseUnwritten();
        }

        /**
         * Releases the request if it was never written upstream, after a failed connect or proxy
         * handshake.
         */
        private void releaseUnwritten() {
            if (ownsRequest) {
                ownsRequest = false;
                request.release();
            }
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof HttpResponse) {
                HttpResponse response = (HttpResponse) msg;

                LOGGER.debug("Received HTTP response from [{}]:\n{}", EndpointUtil.remoteAddress(ctx),
                        HttpUtil.dump(response));

                // The first response while the handshake is pending belongs to the proxy. It is
                // consumed here, released in every case and never relayed to the client.
                if (connectPending) {
                    try {
                        proxyConnector.finish(ctx, response);

                        connectPending = false;

                        LOGGER.info("Connected to proxy.");

                        writeRequest(ctx, false);
                    } catch (HttpProxyConnector.HttpProxyConnectException e) {
                        LOGGER.warn("Failed to connect to proxy: [{}]. Will close the channel.", e.getMessage());
                        ctx.channel().close();
                        return;
                    } finally {
                        ReferenceCountUtil.release(msg);
                    }
                    return;
                }
            }

            // Every other message is relayed to the client by ProxyHandler.
            super.channelRead(ctx, msg);
        }

        private void writeRequest(ChannelHandlerContext ctx, boolean editHost) {
            // The decoder goes to the head and the encoder to the tail. TLS, added to the head
            // afterwards, ends up in front of the decoder, so incoming bytes are decrypted before
            // they are decoded.
            ctx.pipeline().addFirst(new HttpResponseDecoder()).addLast(new HttpRequestEncoder());

            if (secure) {
                ctx.pipeline().addFirst(Connector.SSL_CONTEXT.newHandler(ctx.alloc()));
            }

            if (editHost) {
                String host = target.getHostName() + ":" + target.getPort();
                String uri = (secure ? "https" : "http") + "://" + host + this.request.uri();

                this.request.setUri(uri);
                this.request.headers().set(HttpHeaderNames.HOST, host);
            }

            // Ownership passes to the write path before the write, so a later handlerRemoved does
            // not release the request again.
            ownsRequest = false;
            // Written from the channel rather than the context, so the write starts at the tail
            // and passes through the encoder just added there.
            ctx.channel().writeAndFlush(this.request).addListener(WRITE_FAILURE_LISTENER);
        }
    }
}
