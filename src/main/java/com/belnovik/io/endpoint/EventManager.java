/*
 * Owns the two NIO event-loop groups the endpoints run on: an accept group for listening sockets
 * and a handle group for connection I/O. Thread counts come from system properties, with defaults
 * derived from the processor count, and can be changed only while stopped. start() creates both
 * groups, and shutdown() waits for both to terminate and then clears them. start and shutdown must
 * alternate, since calling either one twice in a row throws. Acceptor and Connector read the
 * groups in their constructors, so they must be built after start().
 */
package com.belnovik.io.endpoint;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultExecutorServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event I/O multi-threading manager.
 */
public class EventManager {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(EventManager.class);

    /**
     * Half the processors, but at least 2: 8 processors give 4, and 3 give 2 because 3 / 2 is 1.
     */
    public static final int DEFAULT_ACCEPT_THREAD_COUNT =
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2);

    /**
     * All the processors, but at least 4: 2 processors give 4, and 16 give 16.
     */
    private static final int DEFAULT_HANDLE_THREAD_COUNT =
            Math.max(4, Runtime.getRuntime().availableProcessors());

    public static final String ACCEPT_THREAD_PREFIX =
            EventManager.class.getSimpleName() + ":acceptor";
    public static final String HANDLE_THREAD_PREFIX =
            EventManager.class.getSimpleName() + ":handler";

    /**
     * Read when the instance is created; a property value that is not a whole number makes the
     * constructor throw NumberFormatException.
     */
    private int acceptThreadCount = Integer.parseInt(
            System.getProperty(
                    "com.belnovik.events.acceptThreads",
                    "" + DEFAULT_ACCEPT_THREAD_COUNT
            )
    );
    private int handleThreadCount = Integer.parseInt(
            System.getProperty(
                    "com.belnovik.events.handleThreads",
                    "" + DEFAULT_HANDLE_THREAD_COUNT
            )
    );

    private volatile EventLoopGroup acceptGroup;

    private volatile EventLoopGroup handleGroup;

    private volatile boolean running;

    public synchronized int getAcceptThreadCount() {
        return acceptThreadCount;
    }

    /**
     * No range check is made here. NioEventLoopGroup treats 0 as its own default thread count and
     * rejects negative counts when start() runs.
     */
    public synchronized void setAcceptThreadCount(final int threadCount)
            throws IllegalStateException {
        if (isRunning()) {
            throw new IllegalStateException(
                    "Running, cannot alter accept thread count."
            );
        }
        acceptThreadCount = threadCount;
        LOGGER.debug(
                "Accept thread count set to: [{}].", threadCount
        );
    }

    public synchronized int getHandleThreadCount() {
        return handleThreadCount;
    }

    public synchronized void setHandleThreadCount(final int threadCount)
            throws IllegalStateException {
        if (isRunning()) {
            throw new IllegalStateException(
                    "Running, cannot alter handle thread count."
            );
        }
        handleThreadCount = threadCount;
        LOGGER.debug(
                "Handle thread count set to: [{}].", threadCount
        );
    }

    public synchronized void start() throws IllegalStateException {
        if (running) {
            throw new IllegalStateException(
                    "Cannot start, already running."
            );
        }
        acceptGroup = new NioEventLoopGroup(
                acceptThreadCount,
                new DefaultExecutorServiceFactory(ACCEPT_THREAD_PREFIX)
        );
        handleGroup = new NioEventLoopGroup(
                handleThreadCount,
                new DefaultExecutorServiceFactory(HANDLE_THREAD_PREFIX)
        );
        running = true;
        LOGGER.debug("Started.");
    }

    public synchronized void shutdown() throws IllegalStateException {
        if (!running) {
            throw new IllegalStateException(
                    "Cannot shutdown, already stopped."
            );
        }
        // The accept group goes first, so no new connections are accepted while handler threads
        // wind down; each call blocks until its group has terminated.
        acceptGroup.shutdownGracefully().syncUninterruptibly();
        acceptGroup = null;
        handleGroup.shutdownGracefully().syncUninterruptibly();
        handleGroup = null;
        running = false;
        LOGGER.debug("Stopped.");
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Null before start() and after shutdown().
     */
    public EventLoopGroup acceptGroup() {
        return acceptGroup;
    }

    public EventLoopGroup handleGroup() {
        return handleGroup;
    }
}
