package com.belnovik.io.util;

import java.util.concurrent.ThreadFactory;

public class NamedDaemonThreadFactory implements ThreadFactory {
    private final String threadNamePrefix;
    private volatile int threadCount = 0;

    public NamedDaemonThreadFactory(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread result = new Thread(r, threadNamePrefix + "-" + threadCount++);
        result.setDaemon(true);
        return result;
    }
}
