/*
 * Ties the lifetime of the channel this handler is added to, the subject, to a second reference
 * channel. On handlerAdded it puts one listener on each channel's close future, each closing the
 * other channel; handlerRemoved takes both off again, so removing the handler undoes the coupling.
 * As the listeners live in instance fields, one instance belongs to one pipeline.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@linkplain ChannelHandlerAdapter} that attaches itself to another channel and couples
 * the closing of both. Whenever one channel is closed, the other is to be closed as well.
 */
public class CoupledCloseHandler extends ChannelHandlerAdapter {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(CoupledCloseHandler.class);

    private final Channel reference;
    /**
     * Closes the reference when the subject closes; stays null until handlerAdded has run with two
     * different channels.
     */
    private CoupledCloseListener forwardListener;
    /**
     * Closes the subject when the reference closes.
     */
    private CoupledCloseListener reverseListener;

    /* ........................................................................
     * Constructors:
     */
    public CoupledCloseHandler(Channel reference) {
        this.reference = reference;
    }

    /* ........................................................................
     * ChannelHandler overrides:
     */
    @Override
    public void handlerAdded(ChannelHandlerContext ctx)
    throws Exception {

        // On this path both listeners stay null, so handlerRemoved later has nothing to detach.
        if (ctx.channel().equals(reference)) {
            LOGGER.warn("Reference channel equals subject channel, doing nothing.");
            return;
        }

        forwardListener = new CoupledCloseListener(reference);
        reverseListener = new CoupledCloseListener(ctx.channel());

        ctx.channel().closeFuture().addListener(forwardListener);
        reference.closeFuture().addListener(reverseListener);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx)
    throws Exception {

        if (forwardListener != null) {
            ctx.channel().closeFuture().removeListener(forwardListener);
        }

        if (reverseListener != null) {
            reference.closeFuture().removeListener(reverseListener);
        }
    }

    /* ........................................................................
     * Listeners:
     */
    public static final class CoupledCloseListener implements ChannelFutureListener {

        final Channel coupled;

        CoupledCloseListener(Channel coupled) {
            this.coupled = coupled;
        }

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            SocketAddress local = future.channel().localAddress();
            SocketAddress remote = future.channel().remoteAddress();
            LOGGER.debug("Connection closed: [{}]-[{}].", local, remote);

            // This check ends the chain: when A closes, its listener closes B, B's close future
            // then fires the other listener, which finds A already closed and does nothing.
            if (coupled.isOpen()) {
                local = coupled.localAddress();
                remote = coupled.remoteAddress();
                LOGGER.debug("Closing coupled connection: [{}]-[{}].", local, remote);
                coupled.close();
            }
        }
    }
}
