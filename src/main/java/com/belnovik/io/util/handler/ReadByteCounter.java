/*
 * Counts the readable bytes of every inbound message, which must be a ByteBuf, and logs the
 * running total at info level at most once per 30-second interval, passing each buffer on
 * unchanged.
 */
package com.belnovik.io.util.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadByteCounter extends ChannelHandlerAdapter {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(ReadByteCounter.class);
    private static final int REPORT_INTERVAL = 30000;
    
    private final String title;
    private long bytesRead = 0;
    
    long lastReport = System.currentTimeMillis();
    
    public ReadByteCounter() {
        this("");
    }
    
    public ReadByteCounter(String title) {
        this.title = String.format("[%s]: ", title);
    }
    
    @Override
    public void channelRead(
        ChannelHandlerContext ctx, Object msg) {
        
        ByteBuf in = (ByteBuf) msg;
        
        // Counted before the buffer is passed on, since a later handler may read or release it.
        bytesRead += in.readableBytes();
        ctx.fireChannelRead(in);
        
        // A report needs a read to trigger it, so a quiet channel logs nothing; the total is in
        // whole KiB, e.g. 1500 bytes shows as 1.
        if (System.currentTimeMillis() - lastReport > REPORT_INTERVAL) {
            LOGGER.info("{}[{}]KiB read so far.", title, bytesRead / 1024);
            lastReport = System.currentTimeMillis();
        }
    }
}
