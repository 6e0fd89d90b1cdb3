/*
 * Runs HttpEndpoint over real loopback sockets from one shared acceptor. It covers pipelined
 * requests answered in order, with logging and release of each request, and error statuses for bad
 * input and handler exceptions. It also checks that an idle connection holding a request is
 * closed, and that TLS works. The static HttpUtil helpers are exercised on embedded channels.
 */
package com.belnovik.io.endpoint.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnovik.io.TestSupport;
import com.belnovik.io.endpoint.Acceptor;
import com.belnovik.io.endpoint.EventManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpEndpointTest {

    private static EventManager events;
    private static Acceptor.Socket acceptor;

    @BeforeClass
    public static void start() {
        events = TestSupport.events();
        acceptor = new Acceptor.Socket(events);
    }

    @AfterClass
    public static void stop() {
        events.shutdown();
    }

    @Test
    public void servesRequestsInTurnOnOneConnectionAndLogsThem() throws Exception {
        // Copy-on-write lists because the handler and logger add from event loop threads while the
        // test thread reads.
        List<String> log = new CopyOnWriteArrayList<>();
        List<FullHttpRequest> requests = new CopyOnWriteArrayList<>();
        HttpEndpoint endpoint = TestSupport.http(acceptor, "127.0.0.1", false, TestSupport.answer((ctx, request) ->
                requests.add(request) + " " + request.uri() + " from " + HttpUtil.remoteIpAddress(ctx, request)));
        endpoint.setEventLogger(new HttpEndpoint.EventLogger() {
            @Override
            public void logRequest(SocketAddress address, HttpRequest request) {
                log.add(request.uri());
            }

            @Override
            public void logResponse(SocketAddress address, HttpResponse response) {
                log.add(response.status().codeAsText().toString());
            }
        });
        String response = TestSupport.exchange(endpoint.listenAddress(),
                "GET /one HTTP/1.1\r\nHost: a\r\n\r\n"
                        + "GET /two HTTP/1.1\r\nHost: a\r\nConnection: close\r\nX-Forwarded-For: 10.1.1.1\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        // Comparing the two positions shows the answers come back in request order.
        assertTrue(response, response.indexOf("/one from 127.0.0.1") < response.indexOf("/two from 10.1.1.1"));
        // The logger sees each request followed by its response.
        assertEquals("[/one, 200, /two, 200]", log.toString());
        // Summing the two counts checks in one assert that both requests were released after being
        // answered.
        assertEquals(0, requests.get(0).refCnt() + requests.get(1).refCnt());
    }

    @Test
    public void refusesBadRequestsAndReportsHandlerErrors() throws Exception {
        List<FullHttpRequest> held = new CopyOnWriteArrayList<>();
        HttpEndpoint.RequestHandler handler = new HttpEndpoint.RequestHandler() {
            @Override
            public boolean handle(ChannelHandlerContext ctx) {
                // A handler exception is expected to come back to the client as 500.
                if (HttpEndpoint.request(ctx).uri().equals("/throw")) {
                    throw new IllegalStateException("Test failure.");
                }
                // The && means held.add runs only for /hold, the one request the handler keeps;
                // every other path returns false.
                return HttpEndpoint.request(ctx).uri().equals("/hold") && held.add(HttpEndpoint.request(ctx));
            }
        };
        // Only HTTP/1.1 is accepted, so the 1.0 request below is refused with 400.
        handler.supportedVersions(Collections.singleton(HttpVersion.HTTP_1_1));
        HttpEndpoint endpoint = TestSupport.http(acceptor, "127.0.0.1", false, handler);
        InetSocketAddress address = endpoint.listenAddress();

        // The three bad requests are a 1.1 request with no Host header, a 1.0 request, and an
        // unparsable version; each is answered with a 1.0 status line.
        assertTrue(TestSupport.exchange(address, "GET / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.0 400 Bad Request"));
        assertTrue(TestSupport.exchange(address, "GET / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 400 Bad Request"));
        assertTrue(TestSupport.exchange(address, "GET / HTTP/x.y\r\n\r\n").startsWith("HTTP/1.0 400 Bad Request"));
        assertTrue(TestSupport.exchange(address, "GET /throw HTTP/1.1\r\n\r\n")
                .startsWith("HTTP/1.1 500 Internal Server Error"));
        // One byte over the limit yields 413; Connection: close makes exchange return after the
        // answer without any body being sent.
        String tooLarge = "POST / HTTP/1.1\r\nConnection: close\r\nContent-Length: "
                + (HttpEndpoint.MAX_REQUEST_CONTENT_LENGTH + 1) + "\r\n\r\n";
        assertTrue(TestSupport.exchange(address, tooLarge).startsWith("HTTP/1.1 413 Request Entity Too Large"));

        // Reading pauses while a request is in flight, so the idle timeout closes a connection whose
        // peer has gone.
        endpoint.idleTimeout(300);
        // The socket is closed when the try ends, after the handler has taken the request (polled
        // for up to 5 s).
        try (Socket socket = new Socket(address.getAddress(), address.getPort())) {
            socket.getOutputStream().write("GET /hold HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; held.isEmpty() && i < 50; i++) {
                Thread.sleep(100);
            }
        }
        // Then, for up to another 5 s, it waits for the idle close to release the held request.
        for (int i = 0; held.get(0).refCnt() > 0 && i < 50; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, held.get(0).refCnt());
    }

    @Test
    public void servesOverTls() throws Exception {
        InetSocketAddress address = TestSupport.http(acceptor, "127.0.0.1", true,
                TestSupport.answer((ctx, request) -> "secure " + HttpUtil.isSecure(ctx, request))).listenAddress();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                HttpUtil.prepareUrl("127.0.0.1", address.getPort(), true) + "/").openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals("secure true", new Scanner(in, "UTF-8").nextLine());
        }
    }

    @Test
    public void httpUtilHelpers() throws Exception {
        // The query mixes a plain value, a bare flag, and a key given twice.
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/p?a=1&b&c=2&c=3");
        EmbeddedChannel channel = new EmbeddedChannel();
        HttpHeaders extra = new DefaultHttpHeaders().set("X-Extra", "1");
        // Answering the 1.1 request gives a 1.0 302 status line, keeps the extra header, and
        // closes the channel.
        HttpUtil.redirect(channel.pipeline().firstContext(), request, "/there", extra);
        FullHttpResponse redirect = channel.readOutbound();
        assertEquals("HTTP/1.0 302 Found", HttpUtil.statusLine(redirect));
        assertEquals("/there", redirect.headers().get(HttpHeaderNames.LOCATION));
        assertEquals("1", redirect.headers().get("X-Extra"));
        assertFalse(channel.isOpen());

        channel = new EmbeddedChannel();
        // Without a Connection header the channel stays open; with Connection: close, further
        // down, it is closed.
        HttpUtil.flushResponse(channel.pipeline().firstContext(), request, HttpUtil.createFullResponse(
                request, HttpResponseStatus.OK));
        assertTrue(channel.isOpen());
        request.headers().set(HttpHeaderNames.CONNECTION, "keep-alive, Upgrade");
        // hasHeader matches one token in a comma list, so "keep-alive, Upgrade" has Upgrade but
        // not close.
        assertTrue(HttpUtil.hasHeader(request.headers(), HttpHeaderNames.CONNECTION, "Upgrade"));
        assertFalse(HttpUtil.hasHeader(request.headers(), HttpHeaderNames.CONNECTION, "close"));
        assertFalse(HttpUtil.hasHeader(request.headers(), HttpHeaderNames.UPGRADE, "websocket"));
        request.headers().set(HttpHeaderNames.CONNECTION, "close");
        HttpUtil.flushResponse(channel.pipeline().firstContext(), request, HttpUtil.createFullResponse(
                request, HttpResponseStatus.OK));
        assertFalse(channel.isOpen());

        assertFalse(HttpUtil.isSecure(channel, request));
        request.headers().set("X-Forwarded-Proto", "https");
        // X-Forwarded-Proto: https makes isSecure true even though the channel has no TLS.
        assertTrue(HttpUtil.isSecure(channel, request));

        // Default ports follow the scheme: 80 for ws and http, 443 for wss and https; an explicit
        // port is kept.
        assertEquals(80, HttpUtil.addressOf(new URI("ws://h/")).getPort());
        assertEquals(443, HttpUtil.addressOf(new URI("wss://h/")).getPort());
        assertEquals(443, HttpUtil.addressOf(new URI("https://h/")).getPort());
        assertEquals(8080, HttpUtil.addressOf(new URI("http://h:8080/")).getPort());
        assertEquals("https://h", HttpUtil.prepareUrl("h", 443, true));
        assertEquals("http://h:443", HttpUtil.prepareUrl("h", 443, false));

        assertEquals("1", HttpUtil.queryParam(request.uri(), true, "a"));
        // c appears twice, so queryParam returns null for it.
        assertNull(HttpUtil.queryParam(request.uri(), true, "c"));
        // queryParamFlag is true for a=1 and for the bare b, and false for the absent d.
        assertTrue(HttpUtil.queryParamFlag(request.uri(), true, "a"));
        assertTrue(HttpUtil.queryParamFlag(request.uri(), true, "b"));
        assertFalse(HttpUtil.queryParamFlag(request.uri(), true, "d"));
        assertTrue(HttpUtil.dump(request).startsWith("GET /p?a=1&b&c=2&c=3 HTTP/1.1\n"));
    }
}
