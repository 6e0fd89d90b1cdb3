/*
 * Logs any exception with a fixed message and its stack trace, then closes the channel; the
 * exception is not passed on, so handlers after this one never see it.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;

@ChannelHandler.Sharable
public class ReportErrorAndCloseHandler extends ChannelHandlerAdapter {
    
    private final String msg;
    private final Logger logger;
    
    public ReportErrorAndCloseHandler(Logger logger, String msg) {
        this.msg = msg;
        this.logger = logger;
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
        throws Exception {
        logger.error(msg, cause);
        ctx.close();
    }
}
