/*
 * Turns the two usual I/O errors of a dropped peer into a debug log and a close of the channel,
 * and passes every other exception to the next handler; holding only final state, one instance can
 * serve many pipelines.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

@ChannelHandler.Sharable
public class ConnectionResetHandler extends ChannelHandlerAdapter {

    private static final List<String> RESET_MESSAGES =
        Arrays.asList("Connection reset by peer", "Broken pipe");

    private final Logger logger;

    public ConnectionResetHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    throws Exception {

        /* Special-case handling for some common messages. */
        if (cause instanceof IOException &
            RESET_MESSAGES.contains(cause.getMessage())) {
            logger.debug(cause.getMessage());
            ctx.close();
        } else {
            ctx.fireExceptionCaught(cause);
        }
    }
}
