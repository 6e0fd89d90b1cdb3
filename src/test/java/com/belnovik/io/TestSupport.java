/*
 * Tests usually call events() once per class and build an Acceptor.Socket on it. They bind
 * endpoints through http() on ports found by freeAddress(), then drive those endpoints with
 * exchange() or wait on accepts(). The handler factories plug into those endpoints, and their
 * queues are filled on event loop threads while the test thread reads them.
 */
package com.belnovik.io;

import com.belnovik.io.endpoint.Acceptor;
import com.belnovik.io.endpoint.EventManager;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;
import com.belnovik.io.endpoint.http.websocket.WebSocketRequestHandler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.ssl.SslContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.function.BiFunction;

/**
 * The tests' one helper: a started event manager, free loopback addresses, raw exchanges, and
 * small HTTP and WebSocket servers written as a caller of the library writes them.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * One accept thread and two handle threads keep test runs small; the counts are set before
     * start because EventManagerTest shows the setters throw IllegalStateException once it is
     * running.
     */
    public static EventManager events() {
        EventManager events = new EventManager();
        events.setAcceptThreadCount(1);
        events.setHandleThreadCount(2);
        events.start();
        return events;
    }

    public static InetSocketAddress freeAddress(String host) throws IOException {
        // Port 0 makes the system choose a free port; the probe socket is closed on return so the
        // caller can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            return new InetSocketAddress(host, socket.getLocalPort());
        }
    }

    /**
     * Whether the address accepts connections once it is in the awaited state, or after 5 seconds;
     * listeners open and close asynchronously.
     */
    public static boolean accepts(SocketAddress address, boolean awaited) throws InterruptedException {
        // The 50th try (i == 49) returns whatever it saw, so callers must assert the result; 49
        // sleeps of 100 ms give roughly the 5 seconds, plus any connect time.
        for (int i = 0; ; i++) {
            boolean accepts;
            try (Socket socket = new Socket()) {
                // A refused or timed-out connect counts as not accepting.
                socket.connect(address, 2000);
                accepts = true;
            } catch (IOException e) {
                accepts = false;
            }
            if (accepts == awaited || i == 49) {
                return accepts;
            }
            Thread.sleep(100);
        }
    }

    /**
     * Sends the text and returns all that comes back until the peer closes, 5 seconds at most.
     */
    public static String exchange(SocketAddress address, String request) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(address, 5000);
            // The read timeout turns a peer that never closes into a SocketTimeoutException
            // instead of a hang.
            socket.setSoTimeout(5000);
            // ISO-8859-1 maps each char to one byte, so the request goes out byte for byte, and
            // the reply is decoded the same way below.
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 only once the peer closes, which ends the loop and the exchange.
            for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
                in.write(buffer, 0, n);
            }
            return in.toString("ISO-8859-1");
        }
    }

    /**
     * Binds an HTTP endpoint on a free port of host, over TLS with the test certificate if asked.
     */
    public static HttpEndpoint http(Acceptor.Socket acceptor, String host, boolean tls,
                                    HttpEndpoint.RequestHandler handler) throws Exception {
        // The certificate and key paths are relative to the working directory, so TLS tests run
        // from the project root; with tls false the endpoint gets a null context.
        SslContext ssl = tls ? SslContext.newServerContext(
                new File("src/test/resources/tls/cert.pem"), new File("src/test/resources/tls/key.pem")) : null;
        HttpEndpoint endpoint = new HttpEndpoint(freeAddress(host), 5000, handler, ssl);
        acceptor.addEndpoint(endpoint);
        return endpoint;
    }

    /**
     * Answers every request with 200 and a body made from the request.
     */
    public static HttpEndpoint.RequestHandler answer(BiFunction<ChannelHandlerContext, FullHttpRequest, String> body) {
        return new HttpEndpoint.RequestHandler() {
            @Override
            public boolean handle(ChannelHandlerContext ctx) {
                FullHttpRequest request = HttpEndpoint.request(ctx);
                // The body function's text is UTF-8 encoded and sent as text/plain; flushResponse
                // also gets the request, and HttpEndpointTest shows it closes the connection only
                // when the request asks for Connection: close.
                HttpUtil.flushResponse(ctx, request, HttpUtil.createFullResponse(request, HttpResponseStatus.OK,
                        body.apply(ctx, request).getBytes(StandardCharsets.UTF_8), "text/plain"));
                return true;
            }
        };
    }

    /**
     * A WebSocket server for protocol "test" that echoes what it reads. Each connection's channel
     * goes to accepted; accept false rejects them.
     */
    public static WebSocketRequestHandler echoWebSocket(Queue<Channel> accepted, boolean accept) {
        return new WebSocketRequestHandler("test") {
            @Override
            protected boolean handleConnection(ChannelHandlerContext ctx) {
                // The channel is recorded before the echo handler is added, so a test can get hold
                // of it even when accept is false and the connection is rejected.
                accepted.add(ctx.channel());
                ctx.pipeline().addLast(new ChannelHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        // The message is passed on to the write unreleased, since the write then
                        // owns it.
                        ctx.writeAndFlush(msg);
                    }
                });
                return accept;
            }
        };
    }

    /**
     * Puts every ByteBuf read, as text, into received and releases it.
     */
    public static ChannelHandler collect(Queue<String> received) {
        return new ChannelHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                // Every message is assumed to be a ByteBuf; since this handler consumes it and
                // passes nothing on, it must release the buffer itself.
                received.add(((ByteBuf) msg).toString(StandardCharsets.UTF_8));
                ((ByteBuf) msg).release();
            }
        };
    }
}
