/*
 * Tunnels a channel through an HTTP proxy using a CONNECT request. handle installs an HTTP client
 * codec and an aggregator ahead of the caller's handler and writes the request. The caller later
 * passes the proxy's aggregated reply to finish, which strips the HTTP handlers and rejects any
 * status other than 200.
 */
package com.belnovik.io.endpoint.http;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;

@SuppressWarnings("WeakerAccess")
public class HttpProxyConnector {
    /**
     * The given promise completes once the CONNECT request has been written, not when the proxy
     * answers, and that same promise is returned. The handlers go before ctx, so the request is
     * encoded on the way out and the reply reaches ctx as one response of at most 4096 content
     * bytes.
     */
    public ChannelFuture handle(ChannelHandlerContext ctx, InetSocketAddress target, ChannelPromise promise) {
        ctx.pipeline().addBefore(ctx.name(), "codec", new HttpClientCodec());
        ctx.pipeline().addBefore(ctx.name(), "aggregator", new HttpObjectAggregator(4096));

        // Authority form: a target of example.com port 443 gives the request URI
        // "example.com:443".
        String uri = target.getHostName() + ":" + target.getPort();
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, uri);
        ctx.channel().writeAndFlush(request).addListener(f -> {
            if (f.isSuccess()) {
                promise.setSuccess();
            } else {
                promise.setFailure(f.cause());
            }
        });

        return promise;
    }

    public void finish(ChannelHandlerContext ctx, HttpResponse response) {
        ctx.pipeline().remove(HttpResponseDecoder.class);
        ctx.pipeline().remove(HttpRequestEncoder.class);
        ctx.pipeline().remove(HttpObjectAggregator.class);
        // HttpResponseStatus equality compares only the numeric code, so a 200 with any reason
        // phrase passes.
        boolean ok = response.status().equals(HttpResponseStatus.OK);
        if (!ok) {
            throw new HttpProxyConnectException("Unexpected proxy response code: " + response.status());
        }
    }

    public static final class HttpProxyConnectException extends RuntimeException {
        public HttpProxyConnectException(String message) {
            super(message);
        }
    }
}
