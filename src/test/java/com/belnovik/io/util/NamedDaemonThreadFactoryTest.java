/*
 * Checks that each factory names its threads from the given prefix and a counter that starts at 0
 * and rises with every thread, and that it marks all of them as daemon threads.
 */
package com.belnovik.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NamedDaemonThreadFactoryTest {

    @Test
    public void namesDaemonThreadsWithARunningCount() {
        NamedDaemonThreadFactory factory = new NamedDaemonThreadFactory("worker");
        Thread first = factory.newThread(() -> { });
        Thread second = factory.newThread(() -> { });
        assertEquals("worker-0", first.getName());
        assertEquals("worker-1", second.getName());
        assertTrue(first.isDaemon() && second.isDaemon());
    }
}
