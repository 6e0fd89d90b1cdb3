/*
 * Checks the WebSocket client and server ends of the library over real loopback sockets, with and
 * without TLS, and through a proxy. All tests share one EventManager, one Acceptor and one client,
 * built once in start() and shut down once in stop(). The echo servers put their server-side
 * channels into accepted, and every text the clients receive lands in received. Tests take from
 * these two static queues, so an entry left behind by one test can be read by the next. echo()
 * writes on a client channel and blocks until the same text comes back.
 */
package com.belnovik.io.endpoint.http.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnovik.io.TestSupport;
import com.belnovik.io.endpoint.Acceptor;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.EventManager;
import com.belnovik.io.endpoint.http.HttpEndpoint;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketTest {

    private static EventManager events;
    private static Acceptor.Socket acceptor;
    private static WebSocketConnector client;
    /**
     * Filled by the echo servers; tests take() from it to get the server side of a connection, for
     * example to close it from there.
     */
    private static final BlockingQueue<Channel> accepted = new LinkedBlockingQueue<>();
    /**
     * Filled through TestSupport.collect by every client this class opens, so only one exchange
     * should be pending at a time.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() {
        events = TestSupport.events();
        acceptor = new Acceptor.Socket(events);
        client = new WebSocketConnector(new Connector.Socket(events));
    }

    @AfterClass
    public static void stop() {
        events.shutdown();
    }

    private static ChannelFuture connect(String scheme, InetSocketAddress address, String path, String protocol) {
        return client.connect(URI.create(scheme + "://127.0.0.1:" + address.getPort() + path), protocol,
                TestSupport.collect(received));
    }

    /**
     * Sends text on the channel and expects it back from the echo server.
     */
    private static void echo(Channel channel, String text) throws InterruptedException {
        channel.writeAndFlush(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
        // Waits at most five seconds; a timeout gives null and fails the assertEquals instead of
        // hanging the test.
        assertEquals(text, received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void exchangesBinaryDataAndClosesWithStatus() throws Exception {
        InetSocketAddress address = TestSupport.http(acceptor, "127.0.0.1", false,
                TestSupport.echoWebSocket(accepted, true)).listenAddress();
        Channel channel = connect("ws", address, "/", "test").sync().channel();
        echo(channel, "hello");

        // The close starts on the server side, and the client must then report the same status
        // code and reason through closeStatus().
        WebSocketRequestHandler.closeWebSocket(accepted.take(), 4000, "bye");
        assertTrue(channel.closeFuture().await(5000));
        assertEquals(4000, WebSocketConnector.closeStatus(channel).code);
        assertEquals("bye", WebSocketConnector.closeStatus(channel).reason);
        try {
            // A bare EmbeddedChannel never went through a handshake, and the call must refuse it
            // with IllegalArgumentException instead of sending a close.
            WebSocketRequestHandler.closeWebSocket(new EmbeddedChannel(), 1000, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pingsKeepIdleConnectionsOpenOverTls() throws Exception {
        HttpEndpoint endpoint = TestSupport.http(acceptor, "127.0.0.1", true, TestSupport.echoWebSocket(accepted, true));
        // Both ends time out after 400 ms of idleness. The later wait of 1500 ms spans several
        // timeouts, so the channel stays open only if traffic keeps passing while no data is sent.
        endpoint.idleTimeout(400);
        Connector.Socket connector = new Connector.Socket(events);
        connector.setIdleTimeout(400);
        // The trailing true is the only argument that differs from connect(); with it, the idle
        // channel is expected to survive.
        Channel channel = new WebSocketConnector(connector).connect(
                URI.create("wss://127.0.0.1:" + endpoint.listenAddress().getPort() + "/"), "test",
                TestSupport.collect(received), true).sync().channel();
        assertFalse(channel.closeFuture().await(1500));
        echo(channel, "still open");
        channel.close();
    }

    @Test
    public void refusesWrongProtocolAndRejectedConnections() throws Exception {
        InetSocketAddress address = TestSupport.http(acceptor, "127.0.0.1", false,
                TestSupport.echoWebSocket(accepted, false)).listenAddress();
        // The server accepts only the subprotocol "test", so asking for "other" must make the
        // connect future fail.
        assertFalse(connect("ws", address, "/", "other").await().isSuccess());

        Channel channel = connect("ws", address, "/", "test").sync().channel();
        // With false, the echo server completes the handshake and then closes at once with status
        // 1000.
        assertTrue(channel.closeFuture().await(5000));
        assertEquals(1000, WebSocketConnector.closeStatus(channel).code);
    }

    @Test
    public void proxiesToPlainOrTlsTargetAndCouplesClose() throws Exception {
        InetSocketAddress target = TestSupport.http(acceptor, "127.0.0.1", false,
                TestSupport.echoWebSocket(accepted, true)).listenAddress();
        InetSocketAddress tlsTarget = TestSupport.http(acceptor, "127.0.0.1", true,
                TestSupport.echoWebSocket(accepted, true)).listenAddress();
        // Maps request paths to upstream targets: /none gives null, /refused gives a port nothing
        // is expected to listen on, /tls gives the TLS server, and any other path gives the plain
        // server.
        WebSocketProxy.Resolver resolver = channel -> {
            String uri = HttpEndpoint.request(channel).uri();
            return uri.equals("/none") ? null : uri.equals("/refused") ? new InetSocketAddress("127.0.0.1", 1)
                    : uri.equals("/tls") ? tlsTarget : target;
        };
        Connector.Socket connector = new Connector.Socket(events);
        InetSocketAddress proxy = TestSupport.http(acceptor, "127.0.0.1", false,
                new WebSocketProxy(resolver, connector, false)).listenAddress();
        // The third argument is false for the proxy aimed at the plain target and true for the one
        // used, through /tls, to reach the TLS target.
        InetSocketAddress tlsProxy = TestSupport.http(acceptor, "127.0.0.1", false,
                new WebSocketProxy(resolver, connector, true)).listenAddress();
        // Drops server channels left over from other tests, so that each take() below returns the
        // upstream channel this test opened.
        accepted.clear();

        Channel channel = connect("ws", proxy, "/", "test").sync().channel();
        echo(channel, "through proxy");
        channel.close();
        // Closing the client must also close the proxied upstream connection.
        assertTrue(accepted.take().closeFuture().await(5000));

        channel = connect("ws", tlsProxy, "/tls", "test").sync().channel();
        echo(channel, "through tls");
        // Closing works in the other direction too: closing the upstream end must close the
        // client.
        accepted.take().close();
        assertTrue(channel.closeFuture().await(5000));

        // A null target and a refused upstream connection must both make the client handshake
        // fail.
        assertFalse(connect("ws", proxy, "/none", "test").await().isSuccess());
        assertFalse(connect("ws", proxy, "/refused", "test").await().isSuccess());
    }
}
