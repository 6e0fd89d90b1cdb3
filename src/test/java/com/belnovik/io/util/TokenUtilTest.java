/*
 * Checks that tokens made by TokenUtil validate only with the same secret, before their expiry and
 * with the expected argument count. Full, short and partial tokens each have their own validator.
 * Failures come back as null or false, while a negative argument count throws.
 */
package com.belnovik.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

public class TokenUtilTest {
    private static final String SECRET = "secret";
    /**
     * JUnit creates a new instance for every test, so each test gets an expiry one minute after it
     * starts.
     */
    private final long expires = System.currentTimeMillis() + 60_000;

    @Test
    public void tokensPassTheirValidation() {
        assertEquals(Arrays.asList("user", "42"),
                TokenUtil.validate(SECRET, TokenUtil.token(SECRET, expires, "user", "42"), 2));
        // A token with no arguments, checked for zero arguments, gives an empty list rather than
        // null.
        assertEquals(Collections.emptyList(), TokenUtil.validate(SECRET, TokenUtil.token(SECRET, expires), 0));
        // A non-ASCII argument must survive the encoding unchanged.
        assertEquals(Collections.singletonList("M\u00fcller"),
                TokenUtil.validate(SECRET, TokenUtil.token(SECRET, expires, "M\u00fcller"), 1));
        assertTrue(TokenUtil.validateShort(SECRET, TokenUtil.shortToken(SECRET, expires, "user", "42"), "user", "42"));
        assertEquals(Collections.singletonList("user"),
                TokenUtil.validatePartial(SECRET, TokenUtil.partialToken(SECRET, expires, "user"), 1));
    }

    @Test
    public void invalidTokensAreRefused() {
        String token = TokenUtil.token(SECRET, expires, "user");
        // expired
        assertNull(TokenUtil.validate(SECRET, TokenUtil.token(SECRET, System.currentTimeMillis() - 1, "user"), 1));
        // An expiry of 1 ms after the epoch lies long in the past.
        assertFalse(TokenUtil.validateShort(SECRET, TokenUtil.shortToken(SECRET, 1, "user"), "user"));
        // wrong secret or arguments
        assertNull(TokenUtil.validate("other", token, 1));
        assertFalse(TokenUtil.validateShort(SECRET, TokenUtil.shortToken(SECRET, expires, "user"), "admin"));
        // a changed byte in the argument
        byte[] bytes = Base64.getUrlDecoder().decode(token);
        // The token is URL-safe Base64, so it is decoded and re-encoded with the URL-safe codec to
        // change exactly one bit.
        bytes[8] ^= 1;
        assertNull(TokenUtil.validate(SECRET, Base64.getUrlEncoder().encodeToString(bytes), 1));
        // undecodable and too short
        assertNull(TokenUtil.validate(SECRET, "not base64!", 1));
        assertFalse(TokenUtil.validateShort(SECRET, "not base64!"));
        assertNull(TokenUtil.validate(SECRET, "AAAAAAAA", 1));
        // a missing argument
        assertNull(TokenUtil.validate(SECRET, token, 2));
        // A negative count is a caller error, so it throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> TokenUtil.validate(SECRET, token, -1));
    }
}
