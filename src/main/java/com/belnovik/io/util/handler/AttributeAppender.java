/*
 * Stores one fixed value under an attribute key as soon as the handler joins a pipeline and,
 * unless told otherwise, then removes itself, so it does no work on later events.
 */
package com.belnovik.io.util.handler;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

public class AttributeAppender<T> extends ChannelHandlerAdapter {

    private final AttributeKey<T> key;
    private final T value;
    private final boolean selfRemoval;


    public AttributeAppender(AttributeKey<T> key, T value) {
        this(key, value, true);
    }

    public AttributeAppender(AttributeKey<T> key, T value, boolean selfRemoval) {
        this.key = key;
        this.value = value;
        this.selfRemoval = selfRemoval;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        ctx.attr(key).set(value);
        // With selfRemoval false the handler stays in the pipeline after setting the value.
        if (selfRemoval) {
            ctx.pipeline().remove(this);
        }
    }
}
