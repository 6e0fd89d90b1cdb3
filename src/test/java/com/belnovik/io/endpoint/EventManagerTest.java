/*
 * Checks EventManager's lifecycle. Thread counts come from system properties, and the setters and
 * a second start throw while it runs. Shutdown clears the groups and throws when called twice. A
 * restart picks up a count set while it was stopped.
 */
package com.belnovik.io.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.netty.util.concurrent.MultithreadEventExecutorGroup;

import org.junit.Test;

public class EventManagerTest {

    @Test
    public void startsShutsDownAndRestartsWithThreadCountsFromProperties() throws Exception {
        System.setProperty("com.belnovik.events.acceptThreads", "1");
        System.setProperty("com.belnovik.events.handleThreads", "3");
        // The properties are cleared right after construction, yet start still uses 1 and 3, so
        // the counts are read when the EventManager is built.
        EventManager events = new EventManager();
        System.clearProperty("com.belnovik.events.acceptThreads");
        System.clearProperty("com.belnovik.events.handleThreads");

        events.start();
        assertEquals(1, ((MultithreadEventExecutorGroup) events.acceptGroup()).executorCount());
        assertEquals(3, ((MultithreadEventExecutorGroup) events.handleGroup()).executorCount());
        // A task submitted to the handle group reports its thread name, which must carry
        // HANDLE_THREAD_PREFIX.
        String thread = events.handleGroup().submit(() -> Thread.currentThread().getName()).get();
        assertTrue(thread, thread.startsWith(EventManager.HANDLE_THREAD_PREFIX));
        try {
            events.setAcceptThreadCount(2);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            events.setHandleThreadCount(2);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            events.start();
            fail();
        } catch (IllegalStateException expected) {
        }

        events.shutdown();
        assertFalse(events.isRunning());
        assertNull(events.handleGroup());
        try {
            events.shutdown();
            fail();
        } catch (IllegalStateException expected) {
        }

        // Once stopped, the setters work again and the next start uses the new count of 2.
        events.setHandleThreadCount(2);
        events.start();
        assertEquals(2, ((MultithreadEventExecutorGroup) events.handleGroup()).executorCount());
        events.shutdown();
    }
}
