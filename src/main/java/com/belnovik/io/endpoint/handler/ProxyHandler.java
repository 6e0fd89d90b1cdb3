/*
 * Relays every message read on its own channel to a peer channel, and closes its own channel only
 * once the peer's handler is gone and none of its own outgoing writes are still pending. The two
 * sides talk through user events fired into pipelines: removal fires CLOSED into the peer's
 * pipeline, and each completed write fires WRITTEN back into this channel's pipeline. Either event
 * triggers the same close check.
 */
package com.belnovik.io.endpoint.handler;

import com.belnovik.io.endpoint.EndpointUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyHandler extends ChannelHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyHandler.class);

    private static final EndpointUtil.WriteFailureListener WRITE_FAILURE_LISTENER =
            new EndpointUtil.WriteFailureListener(LOGGER);

    private static final GenericFutureListener<Future<? super Void>> WRITE_NOTIFIER =
            ProxyHandler::onWrite;

    private final Channel peer;

    /**
     * The number of writes passed down this pipeline whose promises have not yet completed.
     */
    private int pending;
    /**
     * Set once the peer's handler has been removed. It is never cleared.
     */
    private boolean closed;

    public ProxyHandler(Channel peer) {
        this.peer = peer;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Tells the handler on the peer's channel that this side is gone, so that it can close
        // once its own writes drain.
        peer.pipeline().fireUserEventTriggered(Event.CLOSED);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (this.peer.isOpen()) {
            this.peer.writeAndFlush(msg).addListener(WRITE_FAILURE_LISTENER);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        ctx.write(msg, promise);
        // The count is raised here and lowered when the promise completes, on success or failure,
        // through the WRITTEN event fired by WRITE_NOTIFIER.
        pending += 1;
        promise.addListener(WRITE_NOTIFIER);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof Event) {
            switch ((Event) evt) {
                case WRITTEN:
                    pending -= 1;
                    break;
                case CLOSED:
                    closed = true;
                    break;
                default:
                    throw new RuntimeException("Unexpected event: " + evt);
            }
            // Runs after either event, so the close happens on whichever arrives last: CLOSED with
            // pending 2 keeps the channel open, and two later WRITTEN events bring pending to 0
            // and close it.
            checkState(ctx);
        } else {
            ctx.fireUserEventTriggered(evt);
        }
    }

    private void checkState(ChannelHandlerContext ctx) {
        if (closed && pending == 0) {
            LOGGER.debug("Proxy peer [{}]-[{}] closed. No writes pending for peer [{}]-[{}], closing.",
                    EndpointUtil.localAddress(peer), EndpointUtil.remoteAddress(peer),
                    EndpointUtil.localAddress(ctx), EndpointUtil.remoteAddress(ctx));
            ctx.close();
        }
    }

    /**
     * This method is static so that one listener can serve every handler. It finds the pipeline
     * from the future's channel, and the event then travels from the pipeline's head to this
     * handler.
     */
    private static void onWrite(Future<? super Void> future) {
        ((ChannelFuture) future).channel().pipeline().fireUserEventTriggered(Event.WRITTEN);
    }

    private enum Event { WRITTEN, CLOSED }
}
