/*
 * Static helpers that turn a long into 8 big-endian bytes and back, and hash bytes with SHA-256.
 */
package com.belnovik.io.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {
    private static final int LONG_SIZE = 8;

    private CryptoUtil() {
    }

    public static byte[] longToBytes(long value) {
        // ByteBuffer is big-endian by default, so 1L becomes seven zero bytes followed by 1.
        return ByteBuffer.allocate(LONG_SIZE).putLong(value).array();
    }

    /**
     * Reads the first 8 bytes; the rest of a longer array is ignored.
     */
    public static long bytesToLong(byte[] bytes) {
        // An array shorter than 8 bytes throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(bytes, 0, LONG_SIZE).getLong();
    }

    public static byte[] sha256(byte[] content) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
