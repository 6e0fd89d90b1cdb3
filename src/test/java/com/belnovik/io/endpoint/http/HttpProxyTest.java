package com.belnovik.io.endpoint.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnovik.io.TestSupport;
import com.belnovik.io.endpoint.Acceptor;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EventManager;
import com.belnovik.io.endpoint.http.websocket.WebSocketConnector;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forwarding directly and through Debian's tinyproxy, started here on a loopback port. Targets
 * sit on 127.0.0.2, because HttpProxyConfig never proxies 127.0.0.1.
 */
public class HttpProxyTest {

    private static EventManager events;
    private static Connector.Socket connector;
    private static InetSocketAddress plain;
    private static InetSocketAddress tls;
    private static InetSocketAddress webSocket;
    private static HttpProxyConfig upstream;
    private static InetSocketAddress front;
    private static Process tinyproxy;
    /**
     * Every request the front handler receives, so a test can check the last one's reference
     * count.
     */
    private static final List<FullHttpRequest> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        events = TestSupport.events();
        Acceptor.Socket acceptor = new Acceptor.Socket(events);
        connector = new Connector.Socket(events);
        // The body is "uri X-Forwarded-For X-Forwarded-Proto Via", and each absent header prints
        // as "null".
        HttpEndpoint.RequestHandler echo = TestSupport.answer((ctx, request) -> request.uri()
                + " " + request.headers().get("X-Forwarded-For") + " " + request.headers().get("X-Forwarded-Proto")
                + " " + request.headers().get("Via"));
        plain = TestSupport.http(acceptor, "127.0.0.2", false, echo).listenAddress();
        tls = TestSupport.http(acceptor, "127.0.0.2", true, echo).listenAddress();
        webSocket = TestSupport.http(acceptor, "127.0.0.2", false,
                TestSupport.echoWebSocket(new LinkedBlockingQueue<>(), true)).listenAddress();

        InetSocketAddress proxy = TestSupport.freeAddress("127.0.0.1");
        File config = File.createTempFile("tinyproxy", ".conf");
        config.deleteOnExit();
        Files.write(config.toPath(), Arrays.asList("Port " + proxy.getPort(), "Listen 127.0.0.1", "Timeout 60",
                "Allow 127.0.0.1", "ConnectPort " + tls.getPort(), "ConnectPort " + webSocket.getPort()));
        // -d keeps tinyproxy in the foreground, so destroy() in stop() ends it; its output goes to
        // target/tinyproxy.log.
        tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/tinyproxy.log")).start();
        // The process starts asynchronously, so the setup waits until the proxy port accepts
        // connections.
        assertTrue(TestSupport.accepts(proxy, true));
        upstream = new HttpProxyConfig(proxy, Collections.emptySet(), Collections.emptySet());

        HttpProxy.Resolver resolver = channel -> {
            String uri = HttpEndpoint.request(channel).uri();
            return uri.contains("none") ? null : uri.contains("refused") ? new InetSocketAddress("127.0.0.2", 1)
                    : uri.contains("tls") ? tls : plain;
        };
        HttpProxy direct = new HttpProxy(resolver, connector);
        // The /headers test shows that this set-up adds X-Forwarded-For and X-Forwarded-Proto,
        // while direct adds neither.
        HttpProxy headers = new HttpProxy(resolver, connector, true);
        HttpProxy proxied = new HttpProxy(resolver, connector, false, upstream);
        front = TestSupport.http(acceptor, "127.0.0.1", false, new HttpEndpoint.RequestHandler() {
            @Override
            public boolean handle(ChannelHandlerContext ctx) {
                FullHttpRequest request = HttpEndpoint.request(ctx);
                requests.add(request);
                String uri = request.uri();
                HttpProxy proxy = uri.startsWith("/headers") ? headers : uri.startsWith("/upstream") ? proxied : direct;
                // The last argument is true for paths containing "tls" or "denied", so
                // "/upstream-tls" uses proxied with true.
                return proxy.handle(ctx, request, uri.contains("tls") || uri.contains("denied"));
            }
        }).listenAddress();
    }

    @AfterClass
    public static void stop() {
        tinyproxy.destroy();
        events.shutdown();
    }

    private static String get(String uri) throws Exception {
        // No Connection: close is sent, so exchange returns only because the front closes after
        // the answer.
        return TestSupport.exchange(front, "GET " + uri + " HTTP/1.1\r\nHost: front\r\n\r\n");
    }

    /**
     * The last request forwarded is released once its connection is done.
     */
    private static void assertLastRequestReleased() throws InterruptedException {
        FullHttpRequest request = requests.get(requests.size() - 1);
        // Polls for up to 5 s.
        for (int i = 0; request.refCnt() > 0 && i < 50; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, request.refCnt());
    }

    @Test
    public void forwardsToTargetPlainOrTlsAndClosesAfterTheAnswer() throws Exception {
        // The direct proxy adds no headers, so the target prints three nulls.
        assertTrue(get("/direct").endsWith("\r\n\r\n/direct null null null"));
        assertTrue(get("/direct-tls").endsWith("\r\n\r\n/direct-tls null null null"));
        String forwarded = get("/headers");
        assertTrue(forwarded, forwarded.endsWith("\r\n\r\n/headers 127.0.0.1 http null"));
    }

    @Test
    public void answers500WhenTargetRefusesAnd400WithoutTarget() throws Exception {
        // A refused target becomes a 500, and the request must still be released.
        assertTrue(get("/refused").startsWith("HTTP/1.1 500 Internal Server Error"));
        assertLastRequestReleased();
        // A null from the resolver is answered with 400 and a 1.0 status line.
        assertTrue(get("/none").startsWith("HTTP/1.0 400 Bad Request"));
    }

    @Test
    public void forwardsThroughUpstreamProxy() throws Exception {
        String response = get("/upstream");
        // Through tinyproxy a Via header appears; only its mention of tinyproxy is checked, not
        // its full value.
        assertTrue(response, response.contains("\r\n\r\n/upstream null null ") && response.contains("tinyproxy"));
        assertTrue(get("/upstream-tls").endsWith("\r\n\r\n/upstream-tls null null null"));
        // An empty string means the connection was closed without a single byte of response.
        assertEquals("", get("/upstream-denied"));
        assertLastRequestReleased();

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Channel channel = new WebSocketConnector(connector, upstream).connect(
                new URI("ws://127.0.0.2:" + webSocket.getPort() + "/"), "test", TestSupport.collect(received))
                .sync().channel();
        channel.writeAndFlush(Unpooled.copiedBuffer("proxied", StandardCharsets.UTF_8));
        assertEquals("proxied", received.poll(5, TimeUnit.SECONDS));
        channel.close();
    }

    @Test
    public void proxyConfigRulesAndDefaultFromSystemProperties() throws Exception {
        HttpProxyConfig config = new HttpProxyConfig(upstream.address,
                new HashSet<>(Arrays.asList("10\\..*", "*.example.com")), Collections.emptySet());
        assertFalse(config.shouldProxy("localhost"));
        assertFalse(config.shouldProxy("a.example.com"));
        assertFalse(config.shouldProxy("127.0.0.1"));
        assertFalse(config.shouldProxy("10.0.0.1"));
        assertTrue(config.shouldProxy(new InetSocketAddress("127.0.0.2", 80)));
        // With an allow set, only matching hosts are proxied: "a.b" yes, "b" no.
        config = new HttpProxyConfig(upstream.address, Collections.emptySet(), new HashSet<>(Arrays.asList("a\\.b")));
        assertTrue(config.shouldProxy("a.b"));
        assertFalse(config.shouldProxy("b"));

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "3128");
        System.setProperty("http.nonProxyHosts", "a|b");
        System.setProperty("http.allowProxyHosts", "c");
        URL classes = HttpProxyConfig.class.getProtectionDomain().getCodeSource().getLocation();
        // A loader with a null parent loads HttpProxyConfig afresh, so its static DEFAULT is built
        // from the properties set here instead of being reused from the class already loaded.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            Object loaded = loader.loadClass(HttpProxyConfig.class.getName()).getField("DEFAULT").get(null);
            // The "a|b" property is split on '|' into [a, b], and allowProxyHosts gives [c].
            assertEquals("HttpProxyConfig{address=/127.0.0.1:3128, nonProxyHosts=[a, b], allowHosts=[c]}",
                    loaded.toString());
        } finally {
            // Cleared in finally so later tests see no proxy properties, even when an assert
            // fails.
            for (String name : Arrays.asList("proxyHost", "proxyPort", "nonProxyHosts", "allowProxyHosts")) {
                System.clearProperty("http." + name);
            }
        }
    }
}
