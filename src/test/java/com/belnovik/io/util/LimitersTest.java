/*
 * Checks the two rate limiters. RequestLimiter counts checks per InetAddress within a time window
 * and exposes a whitelist, a limit and a dump of its counts. SimpleLimiter counts per key until
 * reset() or until its expiration window passes. Each test shuts down its limiter before the
 * executor that drives it.
 */
package com.belnovik.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnovik.io.TestSupport;
import com.belnovik.io.endpoint.EventManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

public class LimitersTest {

    @Test
    public void requestLimiterCountsPerAddressWithinTheWindow() throws Exception {
        EventManager events = TestSupport.events();
        RequestLimiter limiter = new RequestLimiter(events);
        InetAddress a = InetAddress.getByName("127.0.0.1");
        InetAddress b = InetAddress.getByName("127.0.0.2");
        InetAddress c = InetAddress.getByName("127.0.0.3");
        try {
            // With a window of 1 and a limit of 2, a passes twice and is refused the third time,
            // while b keeps a count of its own.
            limiter.setExpiration(1);
            limiter.setLimit(2);
            assertTrue(limiter.check(a));
            assertTrue(limiter.check(a));
            assertFalse(limiter.check(a));
            assertTrue(limiter.check(b));

            limiter.setWhitelist(Collections.singleton(a));
            // A whitelisted address passes even though its count is already over the limit.
            assertTrue(limiter.check(a));
            limiter.setLimit(0);
            // A limit of 0 still lets b through and records the check, so b reaches a count of 2.
            assertTrue(limiter.check(b));
            limiter.setLimit(-1);
            // With a negative limit c passes and gets no entry at all, which is why c is missing
            // from the expected dump.
            assertTrue(limiter.check(c));

            Map<InetAddress, Integer> expected = new HashMap<>();
            expected.put(a, 3);
            expected.put(b, 2);
            assertEquals(expected, limiter.dump());

            // without a window nothing expires, so the limit still holds
            limiter.setExpiration(0);
            limiter.clearExpired();
            assertEquals(expected, limiter.dump());
            limiter.setLimit(2);
            // b already has 2 counted checks, so a new limit of 2 refuses it at once.
            assertFalse(limiter.check(b));
        } finally {
            limiter.shutdown();
            events.shutdown();
        }
    }

    @Test
    public void simpleLimiterCountsPerKeyUntilReset() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        SimpleLimiter<String> limiter = new SimpleLimiter<>(scheduler);
        try {
            // With a limit of 1, the second check of a key is refused, while other keys are
            // counted on their own.
            limiter.limit(1);
            assertTrue(limiter.check("a"));
            assertFalse(limiter.check("a"));
            assertTrue(limiter.check("b"));
            limiter.reset();
            assertTrue(limiter.check("a"));

            limiter.expiration(1);
            // The check at the reset step counted a again, so a is refused until the one-unit
            // window has passed; the sleep of 1500 ms waits it out.
            assertFalse(limiter.check("a"));
            Thread.sleep(1500);
            assertTrue(limiter.check("a"));
        } finally {
            limiter.shutdown();
            scheduler.shutdownNow();
        }
    }
}
