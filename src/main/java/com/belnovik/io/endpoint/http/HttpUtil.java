/*
 * Static helpers for Netty HTTP endpoints: building and writing responses, formatting requests,
 * responses and headers as text for logs, and reading header values, query parameters, client
 * addresses and the secure-scheme state. The response writers pair a createFullResponse variant
 * with writeAndFlush and a listener that decides whether the channel closes afterwards. prepareUrl
 * and addressOf share the http/https default ports 80 and 443. The class holds no mutable state
 * and cannot be instantiated.
 */
package com.belnovik.io.endpoint.http;

import com.belnovik.io.endpoint.EndpointUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.AsciiString;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public class HttpUtil {
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    /**
     * Maps a scheme to its default port so prepareUrl can leave that port out of a URL; it is
     * read-only after static initialisation.
     */
    private static final Map<String, Integer> DEFAULT_PORTS;

    static {
        Map<String, Integer> ports = new HashMap<>();
        ports.put(HTTP, 80);
        ports.put(HTTPS, 443);

        DEFAULT_PORTS = Collections.unmodifiableMap(ports);
    }

    private HttpUtil() {
    }

    /**
     * The array is wrapped rather than copied, so changing it before the write changes the body;
     * an empty array yields Content-Length 0.
     */
    public static FullHttpResponse createFullResponse(HttpRequest request, HttpResponseStatus status, byte[] content, String contentType) {
        return createFullHttpResponse(request, status, Unpooled.wrappedBuffer(content), contentType);
    }

    public static FullHttpResponse createFullResponse(HttpRequest request, HttpResponseStatus status, ByteBuf content, String contentType) {
        return createFullHttpResponse(request, status, Unpooled.wrappedBuffer(content), contentType);
    }

    /**
     * Echoes the request's protocol version and sets Content-Length from the readable bytes of the
     * wrapped content.
     */
    private static FullHttpResponse createFullHttpResponse(HttpRequest request, HttpResponseStatus status, ByteBuf content, String contentType) {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), status, content);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    /**
     * Carries no body and sets no Content-Type or Content-Length; callers add whatever headers
     * they need.
     */
    public static FullHttpResponse createFullResponse(HttpRequest request, HttpResponseStatus status) {
        return new DefaultFullHttpResponse(request.protocolVersion(), status);
    }

    /**
     * Sends a text/plain body, and the CLOSE listener shuts the channel once the write finishes,
     * whether or not it succeeded.
     */
    public static void flushResponseAndClose(ChannelHandlerContext ctx, HttpRequest request, HttpResponseStatus status, byte[] content) {
        FullHttpResponse response = createFullResponse(request, status, content, "text/plain");
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    public static void redirect(ChannelHandlerContext ctx, HttpRequest request, String location) {
        redirect(ctx, request, location, null);
    }

    /**
     * Always answers 302 as HTTP/1.0, then closes the channel. Extra headers are applied after
     * Location with setAll, so a Location entry in headers replaces the given location.
     */
    public static void redirect(ChannelHandlerContext ctx, HttpRequest request, String location, HttpHeaders headers) {
        FullHttpResponse response = HttpUtil.createFullResponse(request, HttpResponseStatus.FOUND);
        response.setProtocolVersion(HttpVersion.HTTP_1_0);
        response.headers().set(HttpHeaderNames.LOCATION, location);
        if (headers != null) {
            response.headers().setAll(headers);
        }
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    public static void flushResponseAndClose(ChannelHandlerContext ctx, HttpRequest request, HttpResponseStatus status) {
        FullHttpResponse response = createFullResponse(request, status);
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Sends only a status line and headers, with no content or Content-Length, and the close that
     * follows marks the end of the reply.
     */
    public static void flushInternalErrorAndClose(ChannelHandlerContext ctx, HttpRequest request) {
        ctx.writeAndFlush(new DefaultHttpResponse(request.protocolVersion(), HttpResponseStatus.INTERNAL_SERVER_ERROR))
                .addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * A keep-alive request gets the keep-alive header, and its channel closes only if the write
     * fails; any other request has its channel closed after the write. The write starts from the
     * channel, not ctx, so it passes through the whole outbound pipeline.
     */
    public static void flushResponse(ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response) {
        ChannelFutureListener listener;
        if (HttpHeaderUtil.isKeepAlive(request)) {
            HttpHeaderUtil.setKeepAlive(response, true);
            listener = ChannelFutureListener.CLOSE_ON_FAILURE;
        } else {
            listener = ChannelFutureListener.CLOSE;
        }
        ctx.channel().writeAndFlush(response).addListener(listener);
    }

    /**
     * Request line, a newline, then the headers as produced by dumpHeaders.
     */
    public static String dump(HttpRequest request) {
        String result = request.method() + " " + request.uri() + " " + request.protocolVersion() + "\n";
        return result + dumpHeaders(request.headers());
    }

    public static String requestLine(HttpRequest request) {
        return request.method() + " " + request.uri() + " " + request.protocolVersion();
    }

    public static String dump(HttpResponse response) {
        String result = response.protocolVersion() + " " + response.status() + "\n";
        return result + dumpHeaders(response.headers());
    }

    public static String statusLine(HttpResponse response) {
        return response.protocolVersion() + " " + response.status();
    }

    /**
     * One "name: value" line per header, with no trailing newline; empty headers give an empty
     * string.
     */
    public static String dumpHeaders(HttpHeaders headers) {
        String result = "";
        Iterator<Map.Entry<String, String>> iterator = headers.iteratorConverted();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            result += entry.getKey() + ": " + entry.getValue();
            if (iterator.hasNext()) {
                result += "\n";
            }
        }
        return result;
    }

    /**
     * Only the first occurrence of the header is examined. Its value is split on commas, and each
     * trimmed part is compared case-sensitively: "keep-alive, Upgrade" matches "Upgrade" but not
     * "upgrade".
     */
    public static boolean hasHeader(HttpHeaders headers, AsciiString name, String value) {
        List<CharSequence> all = headers.getAll(name);
        if (all.isEmpty()) {
            return false;
        }

        String[] values = all.get(0).toString().split(",");
        for (String val : values) {
            if (val.trim().equals(value)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSecure(ChannelHandlerContext ctx, HttpRequest request) {
        return isSecure(ctx.channel(), request);
    }

    /**
     * Secure when EndpointUtil reports the channel itself as secure, or when the X-Forwarded-Proto
     * header is exactly "https".
     */
    public static boolean isSecure(Channel channel, HttpRequest request) {
        if (EndpointUtil.isSecure(channel)) {
            return true;
        }
        return "https".equals(request.headers().get("X-Forwarded-Proto"));
    }

    /**
     * An explicit port wins. Otherwise wss and https give 443, and ws and http give 80. Any other
     * scheme without a port leaves -1, which InetSocketAddress rejects with
     * IllegalArgumentException.
     */
    public static InetSocketAddress addressOf(URI uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            if ("wss".equals(uri.getScheme())) {
                port = 443;
            } else if ("ws".equals(uri.getScheme())) {
                port = 80;
            } else if ("https".equals(uri.getScheme())) {
                port = 443;
            } else if ("http".equals(uri.getScheme())) {
                port = 80;
            }
        }
        return new InetSocketAddress(host, port);
    }

    public static String remoteIpAddress(ChannelHandlerContext ctx, HttpRequest request) {
        CharSequence forwarded = request.headers().get("X-Forwarded-For");
        if (forwarded != null) {
            return forwarded.toString();
        }
        SocketAddress address = EndpointUtil.remoteAddress(ctx);
        return address == null ? null : ((InetSocketAddress) address).getAddress().toString().replace("/", "");
    }

    public static String prepareUrl(String host, int port, boolean secure) {
        String scheme = secure ? HTTPS : HTTP;
        String url = scheme + "://" + host;

        if (!Objects.equals(port, DEFAULT_PORTS.get(scheme))) {
            url += ":" + port;
        }

        return url;
    }

    /**
     * Returns a value only when the key occurs exactly once; an absent or repeated key gives null.
     */
    public static String queryParam(QueryStringDecoder query, String key) {
        List<String> list = query.parameters().get(key);
        return list != null && list.size() == 1 ? list.get(0) : null;
    }

    public static String queryParam(String uri, boolean hasPath, String key) {
        QueryStringDecoder decoder = new QueryStringDecoder(uri, hasPath);
        return queryParam(decoder, key);
    }

    /**
     * True for an empty value, "1" or "true"; a missing, repeated or other value gives false.
     */
    public static boolean queryParamFlag(String uri, boolean hasPath, String key) {
        String v = queryParam(uri, hasPath, key);
        return "".equals(v) || "1".equals(v) || "true".equals(v);
    }
}
