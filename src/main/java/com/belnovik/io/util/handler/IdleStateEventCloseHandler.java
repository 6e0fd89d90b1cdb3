/*
 * Closes a channel as soon as any idle-state event reaches it, logging which idle state expired
 * and both endpoint addresses, while all other user events go on to the next handler. It keeps
 * only a final logger, so it is marked sharable.
 */
package com.belnovik.io.util.handler;

import com.belnovik.io.endpoint.EndpointUtil;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.SocketAddress;

import org.slf4j.Logger;

@ChannelHandler.Sharable
public class IdleStateEventCloseHandler extends ChannelHandlerAdapter {

    private final Logger logger;

    public IdleStateEventCloseHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            // Reader, writer and all-idle states are handled alike; the state is used only in the
            // log line.
            IdleState state = ((IdleStateEvent) evt).state();
            SocketAddress local = EndpointUtil.localAddress(ctx);
            SocketAddress remote = EndpointUtil.remoteAddress(ctx);
            logger.warn("Idle state timeout [{}] expired for: [{}]-[{}]. Closing.",
                state, local, remote);
            ctx.close();
        } else {
            ctx.fireUserEventTriggered(evt);
        }
    }
}
