/*
 * Counts calls per key and allows each key up to limit calls between resets; reset clears every
 * counter at once on a fixed schedule set through expiration, so a key's allowance refills at the
 * next tick whenever its first call came. Limit -1 disables counting and 0 counts but always
 * allows.
 */
package com.belnovik.io.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleLimiter<T> {
    private final Map<T, AtomicInteger> count = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;

    private volatile int limit = -1;
    private volatile long expiration = -1;
    private ScheduledFuture<?> resetSchedule;

    public SimpleLimiter(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    public synchronized void shutdown() {
        if (resetSchedule != null) {
            resetSchedule.cancel(true);
        }
        resetSchedule = null;
    }

    public void limit(int limit) {
        this.limit = limit;
    }

    public synchronized void expiration(long seconds) {
        long expiration = TimeUnit.SECONDS.toMillis(seconds);
        // Setting the same period again returns early, so the running schedule is not restarted
        // and its next reset not postponed.
        if (this.expiration == expiration) {
            return;
        }

        this.expiration = expiration;
        if (resetSchedule != null) {
            resetSchedule.cancel(false);
        }
        resetSchedule = null;
        if (this.expiration > 0) {
            resetSchedule = scheduler.scheduleAtFixedRate(this::reset, this.expiration, this.expiration, TimeUnit.MILLISECONDS);
        }
    }

    public boolean check(T key) {
        if (limit < 0) {
            return true;
        }

        // Counters start at zero, so the first call sees 1; with limit 2 the third call before a
        // reset gets 3 and is refused.
        int c = count.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();

        if (limit == 0) {
            return true;
        }
        return c <= limit;
    }

    public void reset() {
        count.clear();
    }
}
