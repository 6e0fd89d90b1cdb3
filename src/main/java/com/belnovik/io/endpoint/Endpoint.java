/*
 * Describes an acceptor endpoint: a listen address, an idle timeout in milliseconds, and a hook
 * that adds the endpoint's handlers to each accepted channel. Acceptor binds listenAddress(). For
 * every accepted connection it reads idleTimeout() and calls initChannel(), then adds its own
 * reset, idle and error handlers around the result. Abstract holds the address and timeout, and
 * the Socket and Local variants fix the channel and address types.
 */
package com.belnovik.io.endpoint;

import io.netty.channel.Channel;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Configuration of an acceptor endpoint.
 */
public interface Endpoint<C extends Channel, A extends SocketAddress> {

    A listenAddress();

    /**
     * Milliseconds, read once for each accepted connection; 0 turns off all-idle detection for
     * that connection.
     */
    long idleTimeout();

    void idleTimeout(final long timeout);

    /**
     * Initializes a newly accepted channel with the channel handlers needed
     * by the endpoint.
     * @param channel Channel to initialize.
     * @throws Exception Upon error during channel initialization.
     */
    void initChannel(C channel) throws Exception;

    /**
     * Abstract endpoint.
     */
    abstract class Abstract<C extends Channel, A extends SocketAddress>
            implements Endpoint<C, A> {

        private final A address;

        private long timeout;

        protected Abstract(A address, long timeout) {
            this.address = address;
            this.timeout = timeout;
        }

        @Override
        public A listenAddress() {
            return address;
        }

        @Override
        public long idleTimeout() {
            return timeout;
        }

        @Override
        public void idleTimeout(final long timeout) {
            // Applies only to connections accepted afterwards; open channels keep the timeout they
            // were set up with.
            this.timeout = timeout;
        }
    }

    /**
     * Socket endpoint.
     */
    abstract class AbstractSocket
            extends Abstract<SocketChannel, InetSocketAddress>
            implements Endpoint.Socket {

        protected AbstractSocket(InetSocketAddress address, long timeout) {
            super(address, timeout);
        }
    }

    /**
     * Local endpoint.
     */
    abstract class AbstractLocal
            extends Abstract<LocalChannel, LocalAddress>
            implements Endpoint.Local {

        protected AbstractLocal(LocalAddress address, long timeout) {
            super(address, timeout);
        }
    }

    /**
     * Socket endpoint.
     */
    interface Socket
            extends Endpoint<SocketChannel, InetSocketAddress> {
    }

    /**
     * Local endpoint.
     */
    interface Local
            extends Endpoint<LocalChannel, LocalAddress> {
    }

}
