/*
 * Tallies the readable bytes of each outbound ByteBuf and logs the running total in whole KiB at
 * most once every 30 seconds, measured in milliseconds, with a report only on a write.
 */
package com.belnovik.io.util.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrittenByteCounter extends ChannelHandlerAdapter {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(WrittenByteCounter.class);
    private static final int REPORT_INTERVAL = 30000;
    
    private final String title;
    private long bytesWritten = 0;
    
    long lastReport = System.currentTimeMillis();
    
    public WrittenByteCounter() {
        this("");
    }
    
    public WrittenByteCounter(String title) {
        this.title = String.format("[%s]: ", title);
    }    
    
    @Override
    public void write(
        ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        
        ByteBuf out = (ByteBuf) msg;
        // The size is taken before ctx.write, as the buffer may be consumed or released further
        // along; bytes are counted when handed on, whatever the promise's later outcome.
        bytesWritten += out.readableBytes();
        ctx.write(msg, promise);
        
        if (System.currentTimeMillis() - lastReport > REPORT_INTERVAL) {
            LOGGER.info("{}[{}]KiB written so far.", title, bytesWritten / 1024);
            lastReport = System.currentTimeMillis();
        }
    }
}
