/*
 * Serves HTTP on each accepted socket, with optional TLS, a server codec and aggregation into one
 * full request. Each request is stored in a channel attribute and passed to a RequestHandler.
 * Auto-read stays off from the time a request arrives until a response is written, so a channel
 * handles one request at a time. The stored request is released either when the response passes
 * through write or when the channel closes, whichever comes first. RequestHandler subclasses can
 * strip the HTTP handlers, so that later traffic on the channel passes as raw bytes.
 */
package com.belnovik.io.endpoint.http;

import com.belnovik.io.endpoint.Endpoint;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.util.handler.DelayedReadHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpEndpoint extends Endpoint.AbstractSocket {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpEndpoint.class);

    /**
     * Read once when the class loads and defaults to 1048576 bytes. A value that is not a number
     * fails class initialisation.
     */
    public static final int MAX_REQUEST_CONTENT_LENGTH =
            Integer.parseInt(System.getProperty("com.belnovik.io.maxContentLength", "1048576"));

    /**
     * Holds the request awaiting a response. Auto-read is off until that response goes out, so at
     * most one request is held per channel.
     */
    private static final AttributeKey<FullHttpRequest> REQUEST =
            AttributeKey.valueOf(HttpEndpoint.class, "request");

    /**
     * Releases a request left unanswered when its channel closes.
     */
    private static final ChannelFutureListener CLOSE_LISTENER =
            future -> releaseRequest(future.channel());

    private final RequestHandler requestHandler;
    /**
     * One instance serves every channel of this endpoint, which is why it is marked Sharable. As
     * an inner class it uses this endpoint's requestHandler and eventLogger.
     */
    private final EndpointHandler endpointHandler = new EndpointHandler();
    private final SslContext sslCtx;
    private EventLogger eventLogger = EventLogger.DEFAULT;

    public HttpEndpoint(InetSocketAddress address, long timeout, RequestHandler requestHandler) {
        this(address, timeout, requestHandler, null);
    }

    public HttpEndpoint(InetSocketAddress address, long timeout, RequestHandler requestHandler, SslContext sslCtx) {
        super(address, timeout);
        this.requestHandler = requestHandler;
        this.sslCtx = sslCtx;
    }

    public void setEventLogger(EventLogger eventLogger) {
        this.eventLogger = eventLogger;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        if (sslCtx != null) {
            // Added first, so the codec sees decrypted bytes.
            ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
        }
        ch.pipeline().addLast(new HttpServerCodec());
        ch.pipeline().addLast(new RequestAggregator());
        // removeHttpInbound inserts handlers relative to this name.
        ch.pipeline().addLast(EndpointHandler.NAME, endpointHandler);
        ch.closeFuture().addListener(CLOSE_LISTENER);
    }

    /**
     * Returns null when no request is awaiting a response.
     */
    public static FullHttpRequest request(AttributeMap map) {
        return map.attr(REQUEST).get();
    }

    /**
     * Because getAndRemove is used, the write path and the close listener release a request at
     * most once between them. Returns false when nothing was stored.
     */
    private static boolean releaseRequest(Channel channel) {
        FullHttpRequest request = channel.attr(REQUEST).getAndRemove();
        if (request == null) {
            return false;
        }
        request.release();
        return true;
    }

    private static class RequestAggregator extends HttpObjectAggregator {

        public RequestAggregator() {
            super(MAX_REQUEST_CONTENT_LENGTH);
        }

        @Override
        protected Object newContinueResponse(HttpMessage start) {
            // Returning null means the aggregator sends no interim continue response when a client
            // asks for one.
            return null;
        }
    }

    public interface EventLogger {

        /**
         * Logs request headers at debug level and ignores responses.
         */
        EventLogger DEFAULT = new DefaultEventLogger();

        void logRequest(SocketAddress address, HttpRequest request);

        void logResponse(SocketAddress address, HttpResponse response);

        class DefaultEventLogger implements EventLogger {

            private DefaultEventLogger() {
            }

            @Override
            public void logRequest(SocketAddress address, HttpRequest request) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Received request header from [{}]:\n{}", address, HttpUtil.dump(request));
                }
            }

            @Override
            public void logResponse(SocketAddress address, HttpResponse response) {
            }
        }
    }

    public static abstract class RequestHandler {

        public static final Set<HttpVersion> SUPPORTED_HTTP_VERSIONS =
                Collections.unmodifiableSet(new HashSet<>(Arrays.asList(HttpVersion.HTTP_1_0, HttpVersion.HTTP_1_1)));

        private Set<HttpVersion> supportedVersions = SUPPORTED_HTTP_VERSIONS;

        /**
         * Returning true means the handler has taken charge of replying. Returning false makes the
         * endpoint answer 400 and close.
         */
        public abstract boolean handle(ChannelHandlerContext ctx) throws Exception;

        public void supportedVersions(Set<HttpVersion> versions) {
            // Copies the set, so later changes to the caller's set have no effect.
            this.supportedVersions = Collections.unmodifiableSet(new HashSet<>(versions));
        }

        /**
         * Reads the request that EndpointHandler stored for this context.
         */
        protected boolean supports(ChannelHandlerContext ctx) {
            HttpRequest request = request(ctx);
            return supportedVersions.contains(request.protocolVersion());
        }

        protected static void removeHttpInbound(ChannelHandlerContext ctx) {
            removeHttpInbound(ctx, true);
        }

        /**
         * The delayed-read handler must be added before EndpointHandler is removed, because
         * addAfter finds its place by that handler's name. Removing EndpointHandler also runs its
         * handlerRemoved, which turns auto-read back on.
         */
        protected static void removeHttpInbound(ChannelHandlerContext ctx, boolean addDelay) {
            if (addDelay) {
                ctx.pipeline().addAfter(EndpointHandler.NAME, "delayedReadHandler", new DelayedReadHandler());
            }

            ctx.pipeline().remove(EndpointHandler.class);

            // Each lookup may find nothing, in which case that removal is skipped. For the
            // aggregator this avoids remove(Class), which throws when the handler is absent.
            HttpRequestDecoder decoder = ctx.pipeline().get(HttpRequestDecoder.class);
            if (decoder != null) {
                ctx.pipeline().remove(decoder);
            }

            HttpObjectAggregator aggregator = ctx.pipeline().get(HttpObjectAggregator.class);
            if (aggregator != null) {
                ctx.pipeline().remove(HttpObjectAggregator.class);
            }
        }

        protected static void removeHttpOutbound(ChannelHandlerContext ctx) {
            // Throws if no HttpResponseEncoder is in the pipeline.
            ctx.pipeline().remove(HttpResponseEncoder.class);
        }
    }

    /**
     * Shared across channels. Per-channel state lives only in the channel attribute and the
     * channel config.
     */
    @ChannelHandler.Sharable
    private class EndpointHandler extends ChannelHandlerAdapter {

        private static final String NAME = "endpointHandler";

        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)) {
                // The message is released before the throw, so a rejected buffer is not leaked.
                ReferenceCountUtil.release(msg);
                throw new RuntimeException("Unexpected message type: " + msg.getClass());
            }
            // No further request is read until write re-enables auto-read for this one's response.
            ctx.channel().config().setAutoRead(false);

            FullHttpRequest request = (FullHttpRequest) msg;
            ctx.attr(REQUEST).set(request);

            try {
                handle(ctx);
            } catch (Exception e) {
                // Any exception from the handling chain becomes an internal-error reply followed
                // by a close.
                HttpUtil.flushInternalErrorAndClose(ctx, request);
                LOGGER.error("HTTP request handling failed.", e);
            }
        }

        /**
         * Left empty, so the read-complete event is not passed further down the pipeline.
         */
        public void channelReadComplete(ChannelHandlerContext ctx) {
        }

        private void handle(ChannelHandlerContext ctx) throws Exception {
            SocketAddress address = EndpointUtil.remoteAddress(ctx);

            FullHttpRequest request = request(ctx);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Received request line from [{}]:\n{}", address, HttpUtil.requestLine(request));
            }

            eventLogger.logRequest(address, request);

            // Malformed input and unsupported versions both get 400 and a close, before the
            // RequestHandler sees the request.
            if (request.decoderResult().isFailure()) {
                LOGGER.warn("Received a malformed request from [{}].", address);
                HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
                return;
            }

            if (!requestHandler.supports(ctx)) {
                LOGGER.warn("Received a request of an unsupported protocol version from [{}].", address);
                HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
                return;
            }

            if (!requestHandler.handle(ctx)) {
                LOGGER.warn("Request from [{}] cannot be handled.", address);
                request.setProtocolVersion(HttpVersion.HTTP_1_0);
                HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.BAD_REQUEST);
            }
        }

        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            // Only the response head releases the stored request and resumes reading. Content
            // pieces written after it pass straight through.
            if (msg instanceof HttpResponse) {
                if (!releaseRequest(ctx.channel())) {
                    throw new IllegalStateException("Responding to a not existing request.");
                }
                ctx.channel().config().setAutoRead(true);

                HttpResponse response = (HttpResponse) msg;
                SocketAddress address = EndpointUtil.remoteAddress(ctx);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Sending response status to [{}]:\n{}", address, HttpUtil.statusLine(response));
                }

                eventLogger.logResponse(address, response);
            }
            ctx.write(msg, promise);
        }

        public void handlerRemoved(ChannelHandlerContext ctx) {
            // Turns reading back on when the handler leaves the pipeline, so traffic relayed after
            // removeHttpInbound keeps flowing.
            ctx.channel().config().setAutoRead(true);
        }
    }
}
