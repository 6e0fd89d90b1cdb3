/*
 * Runs socket and local acceptors and connectors on one EventManager started for the whole class.
 * Endpoints and clients put what they see into queues, in order. After each channel closes, the
 * tests compare the queues' contents. Further tests check how endpoint lists are replaced and
 * removed, that a failed bind leaves no endpoint behind, how connect and close outcomes are
 * chained into promises, and how SSL and write-failure handling behave on embedded channels.
 */
package com.belnovik.io.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnovik.io.TestSupport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class AcceptorConnectorTest {

    /**
     * Started in start() and shut down in stop(), so all tests share its threads; each test
     * unbinds its own endpoints at its end.
     */
    private static EventManager events;

    @BeforeClass
    public static void start() {
        events = TestSupport.events();
    }

    @AfterClass
    public static void stop() {
        events.shutdown();
    }

    /**
     * Records what an accepted or connected channel knows once active, and echoes what it reads
     * when echo is set.
     */
    private static ChannelHandlerAdapter recorder(Queue<Object> seen, boolean echo) {
        // On activation it records the local address, then the remote address, and fires the event
        // on so that later handlers still see the channel become active.
        return new ChannelHandlerAdapter() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) {
                seen.add(EndpointUtil.localAddress(ctx));
                seen.add(EndpointUtil.remoteAddress(ctx));
                ctx.fireChannelActive();
            }

            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                // Echo mode hands the message to the write, which owns it from then on; record
                // mode decodes the message and must release it itself.
                if (echo) {
                    ctx.writeAndFlush(msg);
                } else {
                    seen.add(((ByteBuf) msg).toString(StandardCharsets.UTF_8));
                    ((ByteBuf) msg).release();
                }
            }
        };
    }

    private static Endpoint.Socket socketEndpoint(InetSocketAddress address, long timeout,
                                                  Queue<Object> seen) {
        // initChannel records the idle timeout and remote IP before adding the recorder, so a
        // server queue always starts with those two entries, followed by the two addresses.
        return new Endpoint.AbstractSocket(address, timeout) {
            @Override
            public void initChannel(SocketChannel channel) {
                seen.add(EndpointUtil.idleTimeout(channel));
                seen.add(EndpointUtil.remoteIpOf(channel));
                channel.pipeline().addLast(recorder(seen, true));
            }
        };
    }

    @Test
    public void socketAcceptorServesConnectorAndClosesIdleConnections() throws Exception {
        Acceptor.Socket acceptor = new Acceptor.Socket(events);
        Connector.Socket connector = new Connector.Socket(events);
        Queue<Object> server = new LinkedBlockingQueue<>();
        Queue<Object> client = new LinkedBlockingQueue<>();
        InetSocketAddress address = TestSupport.freeAddress("127.0.0.1");
        Endpoint.Socket endpoint = socketEndpoint(address, 300, server);
        acceptor.addEndpoint(endpoint);
        assertEquals(Collections.singletonList(endpoint), acceptor.getEndpoints());

        // The client writes "hello", the server echoes it back, and the client records it; the
        // test then expects the server's 300 ms idle timeout to close the connection well within
        // the 3 s wait.
        Channel channel = connector.connect(address, recorder(client, false)).sync().channel();
        channel.writeAndFlush(Unpooled.copiedBuffer("hello", StandardCharsets.UTF_8));
        assertTrue(channel.closeFuture().await(3000));
        // The client sees its own local address, the server's listen address as remote, and then
        // the echoed text.
        assertEquals(Arrays.asList(channel.localAddress(), address, "hello"), Arrays.asList(client.toArray()));
        assertEquals(Arrays.asList(300L, InetAddress.getByName("127.0.0.1"), address, channel.localAddress()),
                Arrays.asList(server.toArray()));
        acceptor.removeEndpoint(endpoint);
    }

    @Test
    public void localAcceptorServesLocalConnector() throws Exception {
        Acceptor.Local acceptor = new Acceptor.Local(events);
        Queue<Object> client = new LinkedBlockingQueue<>();
        // The endpoint here gets timeout 0 while the connector gets a 500 ms idle timeout, and the
        // test still expects the client channel to close within 3 s.
        acceptor.addEndpoint(new Endpoint.AbstractLocal(new LocalAddress("acceptor-test"), 0) {
            @Override
            public void initChannel(LocalChannel channel) {
                channel.pipeline().addLast(recorder(new LinkedBlockingQueue<>(), true));
            }
        });
        Connector.Local connector = new Connector.Local(events);
        connector.setIdleTimeout(500);
        // Local addresses match by their name, so a fresh LocalAddress with the same name reaches
        // the endpoint bound above.
        Channel channel = connector.connect(new LocalAddress("acceptor-test"), recorder(client, false))
                .sync().channel();
        channel.writeAndFlush(Unpooled.copiedBuffer("local", StandardCharsets.UTF_8));
        assertTrue(channel.closeFuture().await(3000));
        assertEquals(Arrays.asList(channel.localAddress(), channel.remoteAddress(), "local"),
                Arrays.asList(client.toArray()));
        // An empty list clears every endpoint of this acceptor.
        acceptor.setEndpoints(Collections.emptyList());
    }

    @Test
    public void endpointsAreReplacedRemovedAndFailedBindsRecordNothing() throws Exception {
        Acceptor.Socket acceptor = new Acceptor.Socket(events);
        Queue<Object> seen = new LinkedBlockingQueue<>();
        Endpoint.Socket first = socketEndpoint(TestSupport.freeAddress("127.0.0.1"), 0, seen);
        Endpoint.Socket second = socketEndpoint(TestSupport.freeAddress("127.0.0.1"), 0, seen);
        acceptor.addEndpoint(first);
        assertTrue(TestSupport.accepts(first.listenAddress(), true));

        acceptor.setEndpoints(Collections.singletonList(second));
        // a kept address, and below a removed one, is bound again at once
        acceptor.setEndpoints(Collections.singletonList(second));
        assertEquals(Collections.singletonList(second), acceptor.getEndpoints());
        // accepts(..., false) waits until first has stopped listening, because replacing the list
        // unbinds asynchronously.
        assertFalse(TestSupport.accepts(first.listenAddress(), false));
        assertTrue(TestSupport.accepts(second.listenAddress(), true));

        acceptor.removeEndpoint(second);
        acceptor.addEndpoint(second);
        acceptor.removeEndpoint(second);
        assertTrue(acceptor.getEndpoints().isEmpty());
        // After remove, add, remove, the address must end up closed and the list empty.
        assertFalse(TestSupport.accepts(second.listenAddress(), false));

        // The ServerSocket holds the port, so binding the endpoint there fails; addEndpoint must
        // throw and leave no entry in the list.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            acceptor.addEndpoint(socketEndpoint(
                    (InetSocketAddress) taken.getLocalSocketAddress(), 0, seen));
            // fail() throws AssertionError, an Error, so the catch (Exception) below does not
            // swallow it.
            fail();
        } catch (Exception expected) {
            assertTrue(acceptor.getEndpoints().isEmpty());
        }
    }

    @Test
    public void promisesFailOnRefusedConnectAndOnClose() throws Exception {
        Connector.Socket connector = new Connector.Socket(events);
        Promise<Void> refused = connector.newPromise();
        // freeAddress yields a port nobody listens on, so the connect is refused with
        // ConnectException.
        ChannelFuture failed = connector.connect(TestSupport.freeAddress("127.0.0.1"), new ChannelHandlerAdapter());
        // The chained listener copies the connect future's outcome into refused; assertSame below
        // shows the cause is passed on as the same object, not wrapped.
        failed.addListener(new Connector.ChainedPromiseListener(
                refused, LoggerFactory.getLogger(getClass()), "connected", "refused"));
        assertTrue(refused.await(3000));
        assertTrue(refused.cause() instanceof ConnectException);
        assertSame(failed.cause(), refused.cause());

        Acceptor.Socket acceptor = new Acceptor.Socket(events);
        InetSocketAddress address = TestSupport.freeAddress("127.0.0.1");
        acceptor.addEndpoint(socketEndpoint(address, 0, new LinkedBlockingQueue<>()));
        Channel channel = connector.connect(address.getHostString(), address.getPort(),
                new ChannelHandlerAdapter()).sync().channel();
        Promise<Void> open = connector.newPromise();
        // done is already succeeded before it is handed to the close listener.
        Promise<Void> done = connector.<Void>newPromise().setSuccess(null);
        // On close, open fails with "Channel closed." while done, already complete, stays a
        // success.
        channel.closeFuture().addListener(new Connector.ChainedPromiseCloseListener(open, null, done));
        channel.close();
        assertTrue(open.await(3000));
        assertEquals("Channel closed.", open.cause().getMessage());
        assertTrue(done.isSuccess());
        acceptor.setEndpoints(Collections.emptyList());
    }

    @Test
    public void writeFailureClosesChannelAndSslHandlerMakesItSecure() throws Exception {
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandlerAdapter());
        assertFalse(EndpointUtil.isSecure(channel));
        // Adding the SslHandler first makes isSecure true for the channel and also for a context
        // further down the pipeline.
        channel.pipeline().addFirst(Connector.SSL_CONTEXT.newHandler(channel.alloc()));
        assertTrue(EndpointUtil.isSecure(channel));
        assertTrue(EndpointUtil.isSecure(channel.pipeline().lastContext()));

        EmbeddedChannel failing = new EmbeddedChannel(new ChannelHandlerAdapter());
        // EmbeddedChannel runs the listener inline when setFailure is called, so the channel is
        // already closed by the assert that follows.
        failing.newPromise().addListener(new EndpointUtil.WriteFailureListener(
                LoggerFactory.getLogger(getClass()))).setFailure(new IOException("Broken pipe"));
        assertFalse(failing.isOpen());
    }
}
