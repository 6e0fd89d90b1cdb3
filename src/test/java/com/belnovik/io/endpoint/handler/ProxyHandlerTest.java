/*
 * Two EmbeddedChannels are joined by a ProxyHandler on each side, so a message read on one is
 * written out on the other. The target's first handler intercepts the first "held" write and keeps
 * its promise, which leaves that write pending. The test checks that a client close does not close
 * the target until the pending write completes.
 */
package com.belnovik.io.endpoint.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class ProxyHandlerTest {

    @Test
    public void relaysBothWaysAndClosesAfterPendingWritesDrain() throws Exception {
        ChannelPromise[] held = new ChannelPromise[1];
        Object[] heldMessage = new Object[1];
        EmbeddedChannel client = new EmbeddedChannel();
        EmbeddedChannel target = new EmbeddedChannel(new ChannelHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                // Only the first "held" is captured; any other write passes straight on.
                if (heldMessage[0] == null && "held".equals(msg)) {
                    heldMessage[0] = msg;
                    held[0] = promise;
                } else {
                    ctx.write(msg, promise);
                }
            }
        }, new ProxyHandler(client));
        client.pipeline().addFirst(new ProxyHandler(target));

        client.writeInbound("request");
        assertEquals("request", target.readOutbound());
        target.writeInbound("response");
        assertEquals("response", client.readOutbound());

        client.writeInbound("held");
        client.close();
        // Running pending tasks on both channels carries the client's close over to the target,
        // which must stay open while the held write is pending.
        client.runPendingTasks();
        target.runPendingTasks();
        assertTrue(target.isOpen());

        // Writing from the interceptor's own context starts below it, so the message skips it and
        // completes the held promise; that completion is what lets the target close.
        target.pipeline().firstContext().writeAndFlush(heldMessage[0], held[0]);
        target.runPendingTasks();
        assertEquals("held", target.readOutbound());
        assertFalse(target.isOpen());
    }
}
