/*
 * Counts requests per client address and reports whether an address is still within the allowed
 * count for its current window. Each address gets an entry holding the time of its first counted
 * request and a counter; an expired entry is replaced on the next request and dropped by
 * clearExpired, which setExpiration schedules on an event loop from EventManager. Settings are
 * volatile and may change while check runs on other threads.
 */
package com.belnovik.io.util;

import com.belnovik.io.endpoint.EventManager;

import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

public class RequestLimiter {
    private final Map<InetAddress, Entry> frequency = new ConcurrentHashMap<>(50_000);
    private final EventManager events;

    private volatile Set<InetAddress> whitelist = new HashSet<>();
    /**
     * -1 disables limiting; 0 keeps counting but always allows; a positive value is the maximum
     * number of requests per window.
     */
    private volatile int limit = -1;
    /**
     * Window length in milliseconds; 0 or negative means entries never expire.
     */
    private volatile long expiration = -1;
    private ScheduledFuture<?> resetSchedule;

    public RequestLimiter(EventManager events) {
        this.events = events;
    }

    public synchronized void shutdown() {
        if (resetSchedule != null) {
            resetSchedule.cancel(true);
        }
        resetSchedule = null;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Takes minutes, stores milliseconds and reschedules clearExpired to run once per window; a
     * non-positive value leaves no sweep running.
     */
    public synchronized void setExpiration(long expiration) {
        this.expiration = TimeUnit.MINUTES.toMillis(expiration);
        if (resetSchedule != null) {
            resetSchedule.cancel(false);
        }
        resetSchedule = null;
        if (expiration > 0) {
            resetSchedule = events.handleGroup().next().scheduleAtFixedRate(this::clearExpired, expiration, expiration, TimeUnit.MINUTES);
        }
    }

    public void setWhitelist(Collection<InetAddress> whitelist) {
        // A fresh read-only copy is published in one write, so check sees either the whole old set
        // or the whole new one.
        this.whitelist = Collections.unmodifiableSet(new HashSet<>(whitelist));
    }

    public boolean check(InetAddress address) {
        if (limit < 0) {
            return true;
        }
        if (whitelist.contains(address)) {
            return true;
        }

        Entry entry = entry(address);
        // The counter grows even for refused requests, so an address over the limit stays refused
        // until its window ends; with limit 3 the fourth request sums to 4 and fails.
        entry.adder.increment();

        if (limit == 0) {
            return true;
        }
        return entry.adder.sum() <= limit;
    }

    public void clearExpired() {
        final long now = System.currentTimeMillis();
        frequency.forEach((k, e) -> {
            if (expired(e, now)) {
                removeIfExpired(k, now);
            }
        });
    }

    public Map<InetAddress, Entry> frequency() {
        return Collections.unmodifiableMap(frequency);
    }

    public Map<InetAddress, Integer> dump() {
        final long now = System.currentTimeMillis();
        Map<InetAddress, Integer> dump = new HashMap<>();
        frequency.forEach((k, v) -> {
            if (!expired(v, now)) {
                dump.put(k, (int) v.adder.sum());
            } else {
                removeIfExpired(k, now);
            }
        });
        return dump;
    }

    /**
     * Returns the live entry, starting a new window when the stored one has expired; compute
     * replaces only the instance it found (or a removed one), so a fresh window another thread
     * already started is kept.
     */
    private Entry entry(InetAddress address) {
        final long now = System.currentTimeMillis();
        Entry entry = frequency.computeIfAbsent(address, a -> new Entry(now));
        if (expired(entry, now)) {
            return frequency.compute(address, (a, e) -> {
                if (e == null || entry == e) {
                    return new Entry(now);
                }
                assert now - e.created < expiration; // expired check done on different thread, just accept state
                return e;
            });
        }
        return entry;
    }

    private boolean expired(Entry e, long now) {
        // Without an expiration window (0 or the default -1) entries never expire.
        return expiration > 0 && now - e.created >= expiration;
    }

    private void removeIfExpired(InetAddress a, long now) {
        // Rechecks expiry inside the atomic update so an entry renewed by check after the scan saw
        // it is not removed.
        frequency.computeIfPresent(a, (k, v) -> expired(v, now) ? null : v);
    }

    private static final class Entry {
        final long created;
        final LongAdder adder;

        private Entry(long created) {
            this.created = created;
            this.adder = new LongAdder();
        }
    }
}
