/*
 * Drives the small Netty handlers on EmbeddedChannel pipelines and watches what they pass on, what
 * they swallow and when they close the channel. caught() puts a handler at the end of a pipeline
 * to record the exceptions that get through it. Passing a message or exception on shows up in the
 * recording lists or in inboundMessages(), while swallowing it leaves them unchanged. The
 * byte-counter test captures System.err to read the counters' reports.
 */
package com.belnovik.io.util.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlersTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(HandlersTest.class);

    /**
     * Keeps the exceptions that reach the end of the pipeline.
     */
    private static ChannelHandlerAdapter caught(List<Throwable> causes) {
        return new ChannelHandlerAdapter() {
            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                causes.add(cause);
            }
        };
    }

    @Test
    public void attributeAppenderStoresValueAndRemovesItselfUnlessAsked() {
        AttributeKey<String> key = AttributeKey.valueOf(HandlersTest.class, "appended");
        EmbeddedChannel channel = new EmbeddedChannel(new AttributeAppender<>(key, "value"));
        assertEquals("value", channel.attr(key).get());
        // By default the appender sets the attribute and then removes itself from the pipeline;
        // passing false keeps it there.
        assertNull(channel.pipeline().get(AttributeAppender.class));

        channel = new EmbeddedChannel(new AttributeAppender<>(key, "kept", false));
        assertEquals("kept", channel.attr(key).get());
        assertTrue(channel.pipeline().get(AttributeAppender.class) != null);
    }

    @Test
    public void resetErrorAndIdleHandlersCloseOrPassOn() {
        List<Throwable> causes = new ArrayList<>();
        EmbeddedChannel channel = new EmbeddedChannel(new ConnectionResetHandler(LOGGER), caught(causes));
        IOException other = new IOException("Other");
        // An IOException with any other message goes on down the pipeline and leaves the channel
        // open.
        channel.pipeline().fireExceptionCaught(other);
        assertEquals(1, causes.size());
        assertSame(other, causes.get(0));
        assertTrue(channel.isOpen());
        // A reset by the peer is swallowed: the list stays at one entry and the channel is closed.
        channel.pipeline().fireExceptionCaught(new IOException("Connection reset by peer"));
        assertEquals(1, causes.size());
        assertFalse(channel.isOpen());

        // The causes list is reused, so a size still at 1 shows that this handler closes without
        // passing the exception on.
        channel = new EmbeddedChannel(new ReportErrorAndCloseHandler(LOGGER, "Failed."), caught(causes));
        channel.pipeline().fireExceptionCaught(new IllegalStateException());
        assertEquals(1, causes.size());
        assertFalse(channel.isOpen());

        List<Object> events = new ArrayList<>();
        channel = new EmbeddedChannel(new IdleStateEventCloseHandler(LOGGER), new ChannelHandlerAdapter() {
            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                events.add(evt);
            }
        });
        // Events other than IdleStateEvent are passed on, while an idle event is swallowed and
        // closes the channel.
        channel.pipeline().fireUserEventTriggered("other");
        assertEquals(1, events.size());
        assertTrue(channel.isOpen());
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        assertEquals(1, events.size());
        assertFalse(channel.isOpen());
    }

    @Test
    public void coupledCloseHandlerClosesPartnerUntilRemoved() {
        EmbeddedChannel partner = new EmbeddedChannel(new ChannelHandlerAdapter());
        EmbeddedChannel channel = new EmbeddedChannel(new CoupledCloseHandler(partner));
        // Closing either channel closes the other, in both directions.
        channel.close();
        assertFalse(partner.isOpen());

        partner = new EmbeddedChannel(new ChannelHandlerAdapter());
        channel = new EmbeddedChannel(new CoupledCloseHandler(partner));
        partner.close();
        assertFalse(channel.isOpen());

        partner = new EmbeddedChannel(new ChannelHandlerAdapter());
        channel = new EmbeddedChannel(new CoupledCloseHandler(partner));
        // After the handler is removed the two channels no longer affect each other.
        channel.pipeline().remove(CoupledCloseHandler.class);
        partner.close();
        assertTrue(channel.isOpen());
    }

    @Test
    public void delayedReadHandlerHoldsFirstReadUntilSecondAndDiscardSwallows() {
        EmbeddedChannel channel = new EmbeddedChannel(new DelayedReadHandler("prepared"));
        channel.writeInbound("first");
        // With a prepared message, that message goes first, the held read follows, and the handler
        // removes itself.
        assertEquals("prepared", channel.readInbound());
        assertEquals("first", channel.readInbound());
        assertNull(channel.pipeline().get(DelayedReadHandler.class));

        channel = new EmbeddedChannel(new DelayedReadHandler());
        channel.writeInbound("first");
        // Without one, the first read is held back until a second read arrives, and then both come
        // out in order.
        assertNull(channel.readInbound());
        channel.writeInbound("second");
        assertEquals("first", channel.readInbound());
        assertEquals("second", channel.readInbound());

        ByteBuf held = Unpooled.buffer(1);
        channel = new EmbeddedChannel(new DelayedReadHandler());
        channel.writeInbound(held);
        channel.close();
        // Runs the tasks queued on the embedded event loop, so the release of the held buffer has
        // happened before its count is checked.
        channel.runPendingTasks();
        assertEquals(0, held.refCnt());

        ByteBuf discarded = Unpooled.buffer(1);
        channel = new EmbeddedChannel(DiscardHandler.SINGLETON);
        channel.writeInbound(discarded);
        // The discard handler neither forwards the buffer nor leaks it, so its reference count
        // drops to 0.
        assertNull(channel.readInbound());
        assertEquals(0, discarded.refCnt());
    }

    @Test
    public void byteCountersReportTotalsOncePerInterval() {
        ReadByteCounter reads = new ReadByteCounter("in");
        WrittenByteCounter writes = new WrittenByteCounter("out");
        // Inbound data flows only through the read counter, while outbound data flows only through
        // the write counter.
        EmbeddedChannel channel = new EmbeddedChannel(writes, reads);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            channel.writeInbound(Unpooled.buffer().writeZero(1536));
            channel.writeOutbound(Unpooled.buffer().writeZero(2048));
            // Setting lastReport to 0 makes the last report look long past, so the next transfer
            // triggers one. Reads then total 1536 + 1024 = 2560 bytes, shown as [2] KiB, and
            // writes total 2048 + 1024 = 3072 bytes, shown as [3] KiB.
            reads.lastReport = 0;
            writes.lastReport = 0;
            channel.writeInbound(Unpooled.buffer().writeZero(1024));
            channel.writeOutbound(Unpooled.buffer().writeZero(1024));
            // This read falls inside the same interval, so it must not produce a second read
            // report, while its buffer is still passed on.
            channel.writeInbound(Unpooled.buffer().writeZero(1024));
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        assertTrue(text, text.contains("[in]: [2]KiB read so far."));
        assertTrue(text, text.contains("[out]: [3]KiB written so far."));
        assertEquals(text, text.indexOf("read so far"), text.lastIndexOf("read so far"));
        assertEquals(3, channel.inboundMessages().size());
    }
}
