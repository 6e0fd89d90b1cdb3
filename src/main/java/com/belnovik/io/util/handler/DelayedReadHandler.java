package com.belnovik.io.util.handler;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

/**
 * {@linkplain ChannelHandlerAdapter} that listens for the first {@code channelRead(Object)} event,
 * saves the object reference and re-publishes it on next read, then removes itself from the
 * pipeline. Can be prepared with an object to be published first.
 */
public class DelayedReadHandler extends ChannelHandlerAdapter {

    private Object data = null;

    public DelayedReadHandler() {
        this(null);
    }

    public DelayedReadHandler(Object data) {
        this.data = data;
    }

    /* ........................................................................
     * ChannelHandlerAdapter overrides:
     */
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        // Releases a held message that was never forwarded, for example when the channel closes
        // before a second read.
        if (data != null) {
            ReferenceCountUtil.release(data);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (data != null) {
            // The held message goes out first, then the current one, so the order is kept.
            ctx.fireChannelRead(data);
            // Cleared before the removal below, so handlerRemoved does not release a message that
            // was already forwarded.
            data = null;
            ctx.fireChannelRead(msg);
            ctx.pipeline().remove(this);
        } else {
            data = msg;
        }
    }
}
