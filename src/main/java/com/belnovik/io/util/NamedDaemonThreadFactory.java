/*
 * Creates daemon threads named from a fixed prefix plus a running counter, so threads it makes
 * never keep the JVM alive.
 */
package com.belnovik.io.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedDaemonThreadFactory implements ThreadFactory {
    private final String threadNamePrefix;
    private final AtomicInteger threadCount = new AtomicInteger();

    public NamedDaemonThreadFactory(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter starts at zero: prefix "io" yields "io-0", then "io-1".
        Thread result = new Thread(r, threadNamePrefix + "-" + threadCount.getAndIncrement());
        result.setDaemon(true);
        return result;
    }
}
