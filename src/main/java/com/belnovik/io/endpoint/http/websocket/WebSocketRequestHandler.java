/*
 * Performs the server side of a WebSocket handshake for a single subprotocol, then turns the
 * channel into a binary-frame pipe with keep-alive pings and a two-sided close. handle keeps the
 * request on the channel, checks the Upgrade headers and the Sec-WebSocket-Protocol value, and
 * runs Netty's handshaker. On success, handleHandshake puts a WebSocketFrameHandler before this
 * handler and asks the subclass through handleConnection whether to keep the connection. The frame
 * handler unwraps binary frames into ByteBufs for later handlers and wraps outgoing ByteBufs into
 * binary frames. It answers pings and schedules the next ping after each pong. closeWebSocket
 * fires a CloseEvent, which the frame handler turns into a close frame. The retained request is
 * released when the channel closes.
 */
package com.belnovik.io.endpoint.http.websocket;

import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides initial WebSocket handshake.
 */
public abstract class WebSocketRequestHandler
    extends HttpEndpoint.RequestHandler
{

    private static final Logger LOGGER =
        LoggerFactory.getLogger(WebSocketRequestHandler.class);

    /**
     * Holds a reference to the handshake request taken by handle; CLOSE_LISTENER releases it when
     * the channel's close future completes.
     */
    private static final AttributeKey<FullHttpRequest> REQUEST =
        AttributeKey.valueOf(WebSocketRequestHandler.class,
            "request");
    private static final ChannelFutureListener CLOSE_LISTENER =
        future -> releaseRequest(future.channel());

    /**
     * The exact subprotocol the client must ask for; it is also handed to the handshaker factory.
     */
    private final String protocol;

    public WebSocketRequestHandler(String protocol)
    {
        this.protocol = protocol;
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception
    {
        FullHttpRequest request = request(ctx);
        // The attribute gets its own reference, and the close listener is attached before the
        // checks below. Even if a check throws, that reference is released on close.
        ctx.attr(REQUEST).set(request.retain());
        ctx.channel()
            .closeFuture()
            .addListener(CLOSE_LISTENER);

        HttpHeaders headers = request.headers();
        if (!isWebSocketUpgrade(request))
        {
            throw new RuntimeException("Unexpected ws request: [" +
                headers.get(HttpHeaderNames.CONNECTION) + " - " +
                headers.get(HttpHeaderNames.UPGRADE) + "]");
        }
        CharSequence pHeader = headers.get(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL);
        // An exact string match, so a missing header (null) or a header offering several protocols
        // throws instead.
        if (!protocol.equals(pHeader))
        {
            throw new RuntimeException("Unexpected protocol: " + pHeader);
        }

        final String scheme = EndpointUtil.isSecure(ctx) ? "wss://" : "ws://";
        String location = scheme + headers.get(HttpHeaderNames.HOST) + request.uri();
        WebSocketServerHandshakerFactory wsFactory =
            new WebSocketServerHandshakerFactory(location, protocol, false);
        // newHandshaker returns null for an unsupported client WebSocket version, which leads to
        // the unsupported-version reply and close below.
        WebSocketServerHandshaker handShaker = wsFactory.newHandshaker(request);
        if (handShaker != null)
        {
            // Returns true before the handshake write finishes; the rest happens in
            // handleHandshake.
            handShaker.handshake(ctx.channel(), request).addListener(f -> handleHandshake(f, ctx));
            return true;
        }
        else
        {
            LOGGER.warn("Handshake failed.");
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            ctx.channel().close();
            return false;
        }
    }

    /**
     * The frame handler must be in place before handleConnection runs, because a rejection goes
     * through closeWebSocket, which looks for it. The HTTP inbound handlers are removed only for
     * accepted connections.
     */
    void handleHandshake(Future f, ChannelHandlerContext ctx)
    {
        if (f.isSuccess())
        {
            LOGGER.debug("Handshake success.");
            ctx.pipeline().addBefore(ctx.name(), "WebSocketFrameHandler", new WebSocketFrameHandler());
            if (!handleConnection(ctx))
            {
                LOGGER.error("Rejecting connection. Closing..");
                closeWebSocket(ctx.channel(), 1000, null);
                return;
            }
            removeHttpInbound(ctx, false);
        }
        else
        {
            LOGGER.error("Handshake failed.", f.cause());
            ctx.channel().close();
        }
    }

    /**
     * Called after a successful handshake with framing in place; returning false closes the
     * WebSocket with code 1000.
     */
    protected abstract boolean handleConnection(ChannelHandlerContext ctx);

    private static void ping(ChannelHandlerContext ctx)
    {
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Pinging..");
        }
        // The payload is a 64-byte buffer, made fully readable by moving its writer index.
        PingWebSocketFrame ping = new PingWebSocketFrame(ctx.alloc().buffer(64).writerIndex(64));
        ctx.writeAndFlush(ping).addListener(WebSocketRequestHandler::onWrite);
    }

    /**
     * Connection must carry Upgrade, and Upgrade must equal "websocket" or "Websocket" exactly.
     * Any other casing, such as "WebSocket", gives false.
     */
    public static boolean isWebSocketUpgrade(HttpRequest request)
    {
        HttpHeaders headers = request.headers();
        if (!HttpUtil.hasHeader(headers, HttpHeaderNames.CONNECTION, "Upgrade"))
        {
            return false;
        }
        if (!headers.contains(HttpHeaderNames.UPGRADE))
        {
            return false;
        }

        CharSequence upgrade = headers.get(HttpHeaderNames.UPGRADE);
        return upgrade.equals("websocket") ||
            upgrade.equals("Websocket");
    }

    /**
     * Rejects channels without a frame handler. Otherwise the event starts at the pipeline head,
     * so it reaches WebSocketFrameHandler.
     */
    public static void closeWebSocket(Channel channel, int code, String reason)
    {
        if (channel.pipeline().get(WebSocketFrameHandler.class) == null)
        {
            throw new IllegalArgumentException("Not a WebSocket channel.");
        }
        channel.pipeline().fireUserEventTriggered(new CloseEvent(code, reason));
    }

    /**
     * Prefers the request retained by handle and falls back to HttpEndpoint's when none is stored.
     */
    public static FullHttpRequest request(AttributeMap map)
    {
        FullHttpRequest request = map.attr(REQUEST).get();
        if (request != null)
        {
            return request;
        }
        return HttpEndpoint.request(map);
    }

    private static void onWrite(Future f)
    {
        if (!f.isSuccess())
        {
            LOGGER.error("Message write failed.", f.cause());
        }
    }

    private static void releaseRequest(Channel channel)
    {
        // getAndRemove makes sure the request is released at most once, even if this runs twice.
        FullHttpRequest request = channel.attr(REQUEST).getAndRemove();
        if (request != null)
        {
            request.release();
        }
    }

    /**
     * Carries the close status code and an optional reason (null when rejecting in
     * handleHandshake) through the pipeline to the frame handler.
     */
    private static final class CloseEvent
    {

        public final int code;
        public final String reason;

        public CloseEvent(int code, String reason)
        {
            this.code = code;
            this.reason = reason;
        }
    }

    private static class WebSocketFrameHandler
        extends ChannelHandlerAdapter
    {

        /**
         * The pending next ping, replaced after each pong and cancelled when the handler is
         * removed.
         */
        private ScheduledFuture keepAlive;

        /**
         * Set once this side has sent a close frame. After that, outgoing data is refused and the
         * peer's close frame ends the channel.
         */
        private boolean closing = false;

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception
        {
            // The first ping goes out as soon as the handler joins. Later pings are only scheduled
            // on pongs, so without a pong the keep-alive stops.
            ping(ctx);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx)
        {
            if (keepAlive != null)
            {
                keepAlive.cancel(true);
            }
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg)
        {
            if (msg instanceof WebSocketFrame)
            {
                onFrame(ctx, (WebSocketFrame) msg);
                return;
            }
            throw new IllegalArgumentException("Unexpected message: " + msg);
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
        {
            if (msg instanceof ByteBuf)
            {
                // The new binary frame takes over the outgoing buffer.
                writeFrame(ctx, new BinaryWebSocketFrame((ByteBuf) msg), promise);
                return;
            }
            throw new IllegalArgumentException("Unexpected message: " + msg);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception
        {
            if (evt instanceof CloseEvent)
            {
                // A second close request, or one after removal, is only logged.
                if (closing || ctx.isRemoved())
                {
                    LOGGER.warn("Channel is already closing or closed.");
                    return;
                }
                final CloseEvent ce = (CloseEvent) evt;
                LOGGER.debug("Closing WebSocket channel with code: [{}]", ce.code);
                CloseWebSocketFrame closeFrame = new CloseWebSocketFrame(ce.code, ce.reason);
                ctx.writeAndFlush(closeFrame).addListener(f -> WebSocketRequestHandler.onWrite(f));
                // The flag is set right after the write starts, so data written afterwards is
                // failed in writeFrame.
                closing = true;
            }
            else
            {
                super.userEventTriggered(ctx, evt);
            }
        }

        private void onFrame(ChannelHandlerContext ctx, WebSocketFrame frame)
        {
            if (frame instanceof CloseWebSocketFrame)
            {
                // This side started the close, so the peer's frame completes the handshake:
                // release it and close.
                if (closing)
                {
                    frame.release();
                    ctx.channel().close();
                }
                else
                {
                    // The peer started the close, so its frame is echoed back, handing its
                    // reference to the write, and the channel closes once the write completes.
                    ctx.writeAndFlush(frame, ctx.newPromise()).addListener(ChannelFutureListener.CLOSE);
                }
            }
            else if (frame instanceof PingWebSocketFrame)
            {
                // The pong reuses the ping's content buffer, so the ping frame is not released
                // separately.
                PongWebSocketFrame pong = new PongWebSocketFrame(frame.content());
                ctx.writeAndFlush(pong).addListener(f -> WebSocketRequestHandler.onWrite(f));
            }
            else if (frame instanceof PongWebSocketFrame)
            {
                frame.release();
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("Pong Received.");
                }
                // Half the idle timeout: for example, 30000 ms gives the next ping in 15000 ms.
                // Long division truncates, so 1 ms gives 0.
                keepAlive = ctx.channel().eventLoop().schedule(() -> ping(ctx),
                    EndpointUtil.idleTimeout(ctx.channel()) / 2L,
                    TimeUnit.MILLISECONDS);
            }
            else if (frame instanceof BinaryWebSocketFrame)
            {
                // Retaining the content before releasing the frame leaves one reference, owned by
                // the next inbound handler.
                ctx.fireChannelRead(frame.content().retain());
                frame.release();
            }
            else
            {
                // Text and continuation frames are not supported on this channel. The frame is
                // released before throwing so its buffer is not leaked.
                frame.release();
                throw new UnsupportedOperationException("Got unsupported frame: " + frame);
            }
        }

        private ChannelFuture writeFrame(ChannelHandlerContext ctx, WebSocketFrame frame, ChannelPromise promise)
        {
            if (closing)
            {
                frame.release();
                // While closing, the frame is released and the caller's promise fails instead of
                // anything being written.
                return promise.setFailure(new Exception("WebSocket channel is closing."));
            }
            return ctx.write(frame, promise);
        }
    }
}
