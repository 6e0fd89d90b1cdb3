/*
 * Relays a WebSocket request from an inbound channel to an outgoing socket connection and then
 * passes data both ways. handle removes the HTTP handlers from the inbound pipeline and resolves a
 * target address. It records that address on the context and starts a connection whose pipeline
 * holds a ForwardHandler. When the attempt completes, ConnectListener either adds a ReverseHandler
 * to the inbound pipeline or answers with an internal-error response. ReverseHandler sends the
 * retained original request over the new connection, where ForwardHandler encodes it to bytes.
 * From then on, each side writes whatever it reads to the other channel.
 */
package com.belnovik.io.endpoint.http.websocket;

import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.io.util.handler.CoupledCloseHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.PromiseAggregator;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds inbound WebSocket connection to it's outgoing WebSocket pair.
 */
public class WebSocketProxy
    extends HttpEndpoint.RequestHandler
{

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketProxy.class);
    /**
     * Set by handle before connecting and read back by ConnectListener only for its log messages.
     */
    private static final AttributeKey<SocketAddress> TARGET =
        AttributeKey.valueOf(WebSocketProxy.class, "target");
    /**
     * One shared listener, built on this class's logger, attached to every relayed write.
     */
    private static final EndpointUtil.WriteFailureListener ON_WRITE =
        new EndpointUtil.WriteFailureListener(LOGGER);

    private final Resolver resolver;
    private final Connector.Socket connector;
    private final boolean secure;

    public WebSocketProxy(Resolver resolver, Connector.Socket connector, boolean secure)
    {
        this.resolver = resolver;
        this.connector = connector;
        this.secure = secure;
    }

    @Override
    public boolean handle(ChannelHandlerContext ctx) throws Exception
    {
        removeHttpInbound(ctx, false);
        removeHttpOutbound(ctx);

        SocketAddress target = resolver.resolve(ctx.channel());
        // A null address ends handling with false and no connection attempt.
        if (target == null)
        {
            LOGGER.debug("Could not resolve address.");
            return false;
        }
        ctx.attr(TARGET).set(target);

        // connect returns at once. ForwardHandler gets the inbound channel to write replies into,
        // and the listener finishes the wiring once the outcome is known.
        connector.connect(target, new ForwardHandler(ctx.channel(), secure)).addListener(new ConnectListener(ctx));
        return true;
    }

    public interface Resolver
    {
        SocketAddress resolve(Channel channel);
    }

    /**
     * Finishes the wiring once the outgoing connect completes. operationComplete is final and
     * splits the outcome into the overridable onSuccess and onFailure.
     */
    static class ConnectListener
        implements ChannelFutureListener
    {

        protected final ChannelHandlerContext ctx;

        ConnectListener(ChannelHandlerContext ctx)
        {
            this.ctx = ctx;
        }

        @Override
        public final void operationComplete(ChannelFuture future) throws Exception
        {
            assert future.isDone();
            if (future.isSuccess())
            {
                // The cast requires the connector to produce socket channels.
                onSuccess((SocketChannel) future.channel());
            }
            else
            {
                onFailure(future.cause());
            }
        }

        protected void onSuccess(SocketChannel forward)
        {
            LOGGER.debug("Connection established to [{}].", ctx.attr(TARGET).get());
            // Adding ReverseHandler runs its handlerAdded, which sends the original request to the
            // target.
            ctx.pipeline().addLast(new ReverseHandler(forward));
        }

        protected void onFailure(Throwable cause)
        {
            LOGGER.debug("Failed to connect to host [{}].", ctx.attr(TARGET).get());
            LOGGER.warn("Error connecting to host.", cause);
            // The error response is written only while the client channel is still open.
            if (ctx.channel().isOpen())
            {
                HttpUtil.flushInternalErrorAndClose(ctx, HttpEndpoint.request(ctx));
            }
        }
    }

    /**
     * Sits on the outgoing connection. It encodes the full HTTP request into bytes on the way out
     * and relays every read back to the inbound channel.
     */
    private static class ForwardHandler
        extends ChannelHandlerAdapter
    {

        /**
         * A private channel used as a codec: writing a request into it leaves the encoded buffers
         * in outboundMessages.
         */
        final EmbeddedChannel requestEncoder = new EmbeddedChannel(new HttpRequestEncoder());

        final Channel reverse;
        private final boolean secure;

        ForwardHandler(Channel reverse, boolean secure)
        {
            this.reverse = reverse;
            this.secure = secure;
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception
        {
            if (secure)
            {
                // The TLS handler goes in front of this handler, so encoded bytes are encrypted on
                // the way out and reads arrive decrypted.
                ctx.pipeline().addBefore(ctx.name(), "ssl", Connector.SSL_CONTEXT.newHandler(ctx.alloc()));
            }
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
        {
            if (msg instanceof FullHttpRequest)
            {
                if (!requestEncoder.writeOutbound(msg))
                {
                    throw new RuntimeException("Could not encode request.");
                }

                // The caller's promise follows only the sub-writes still pending after
                // writeAndFlush; one already failed fails it, and with none pending it is marked
                // successful directly.
                PromiseAggregator<Void, Promise<Void>> aggregator =
                    new PromiseAggregator<Void, Promise<Void>>(promise, false);
                // For example, if the encoder yields two buffers and both writes finish inside
                // writeAndFlush, pending stays 0 and the caller's promise is settled below.
                int pending = 0;
                for (Object o : requestEncoder.outboundMessages())
                {
                    ChannelPromise subPromise;
                    ctx.writeAndFlush(o, subPromise = ctx.newPromise());
                    if (!subPromise.isDone())
                    {
                        aggregator.add(subPromise);
                        pending++;
                    }
                    else if (!subPromise.isSuccess())
                    {
                        promise.tryFailure(subPromise.cause());
                    }
                }
                // finish closes the encoder channel, so each ForwardHandler can encode one
                // FullHttpRequest; later messages take the plain path below.
                requestEncoder.finish();
                if (pending == 0)
                {
                    promise.trySuccess();
                }
            }
            else
            {
                // Non-request messages pass through unchanged with the caller's promise.
                ctx.writeAndFlush(msg, promise);
            }
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
        {
            reverse.writeAndFlush(msg).addListener(ON_WRITE);
        }
    }

    /**
     * Added to the inbound pipeline after a successful connect; relays inbound reads to the
     * outgoing connection.
     */
    private static class ReverseHandler
        extends ChannelHandlerAdapter
    {

        protected final SocketChannel forward;

        protected ReverseHandler(SocketChannel forward)
        {
            this.forward = forward;
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception
        {
            // A CoupledCloseHandler given the inbound channel is placed first on the outgoing
            // pipeline.
            forward.pipeline().addFirst(new CoupledCloseHandler(ctx.channel()));

            FullHttpRequest request = HttpEndpoint.request(ctx);
            // The request encoder releases the message it encodes, so an extra reference is taken
            // first to keep the inbound side's request valid.
            forward.writeAndFlush(request.retain()).addListener(ON_WRITE);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
        {
            forward.writeAndFlush(msg).addListener(ON_WRITE);
        }
    }
}
