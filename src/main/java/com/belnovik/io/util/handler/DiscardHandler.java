/*
 * Swallows every inbound message by releasing its reference count instead of passing it on, so no
 * later handler sees reads; having no state, it is used through one shared instance.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

@ChannelHandler.Sharable
public final class DiscardHandler extends ChannelHandlerAdapter {

    public static final DiscardHandler SINGLETON = new DiscardHandler();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ReferenceCountUtil.release(msg);
    }

    private DiscardHandler() {}
}
