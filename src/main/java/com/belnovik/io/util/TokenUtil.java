/*
 * Creates and checks tokens carrying an expiry time and string arguments signed with a shared
 * secret, encoded as URL-safe base64 without padding. A full token holds an 8-byte expiry, each
 * argument's UTF-8 bytes followed by a zero byte, then a digest of that content joined with the
 * secret; a short token keeps only the expiry, one zero byte and the digest, so the checker must
 * supply the same arguments. Partial variants keep only the first 10 digest bytes. validate
 * returns the parsed arguments or null on any failure; validateShort returns a boolean.
 */
package com.belnovik.io.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenUtil.class);
    private static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder BASE64_DECODER = Base64.getUrlDecoder();

    private static final byte SEPARATOR = 0;
    private static final int TIMESTAMP_SIZE = 8;
    private static final int PARTIAL_HASH_SIZE = 10;

    public static String partialToken(String secret, long expires, String... args) {
        return token(secret, expires, false, true, args);
    }

    public static String shortToken(String secret, long expires, String... args) {
        return token(secret, expires, true, false, args);
    }

    public static String token(String secret, long expires, String... args) {
        return token(secret, expires, false, false, args);
    }

    /**
     * With args "a" and "bc" the content is 8 timestamp bytes, 'a', 0, 'b', 'c', 0 (13 bytes); a
     * full token appends the digest to those 13 bytes, a short one to the 8 timestamp bytes after
     * one zero byte.
     */
    public static String token(String secret, long expires, boolean shorten, boolean partial, String... args) {
        byte[] timestamp = CryptoUtil.longToBytes(expires);
        byte[] content = toContent(timestamp, args);
        byte[] hash = hash(secret, content);

        int hashLength = partial ? PARTIAL_HASH_SIZE : hash.length;

        return createToken(shorten ? timestamp : content, hash, hashLength, shorten);
    }

    public static List<String> validate(String secret, String token, int argsCount) {
        return validate(secret, token, false, argsCount);
    }

    public static List<String> validatePartial(String secret, String token, int argsCount) {
        return validate(secret, token, true, argsCount);
    }

    /**
     * argsCount must match the number of arguments the token was made with; the digest is
     * recomputed over everything before the point where the arguments end and compared there.
     */
    public static List<String> validate(String secret, String token, boolean partial, int argsCount) {
        if (argsCount < 0) {
            throw new IllegalArgumentException();
        }

        byte[] bytes;
        try {
            bytes = BASE64_DECODER.decode(token);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Cannot decode token: [{}]", token);
            return null;
        }

        // At least one byte must follow the 8 timestamp bytes before they are read.
        if (invalid(bytes.length <= TIMESTAMP_SIZE, "Token too short: [{}].", token)) {
            return null;
        }

        long expireTM = CryptoUtil.bytesToLong(bytes);
        // expires is an absolute time in epoch milliseconds; a token stops being valid at that
        // instant, not after it.
        if (invalid(System.currentTimeMillis() >= expireTM, "Expired token: [{}].", token)) {
            return null;
        }

        List<String> args = new ArrayList<>(argsCount);
        int offset = TIMESTAMP_SIZE;
        // without arguments the timestamp is followed by a single separator
        if (argsCount == 0) {
            offset++;
        }
        // Each argument ends at the next zero byte; after the loop offset points just past the
        // last separator, where the digest begins.
        while (argsCount-- > 0) {
            int end = indexOf(bytes, offset, SEPARATOR);
            if (invalid(end < 0, "Missing argument in token: [{}].", token)) {
                return null;
            }
            args.add(new String(bytes, offset, end - offset, StandardCharsets.UTF_8));
            offset = end + 1;
        }

        byte[] hash = hash(secret, bytes, 0, offset);

        int hashLength = partial ? PARTIAL_HASH_SIZE : hash.length;
        // equals returns false when fewer than hashLength bytes remain, which rejects truncated
        // tokens.
        if (invalid(!equals(hash, 0, bytes, offset, hashLength), "Hash mismatch: [{}].", token)) {
            return null;
        }

        return args;
    }

    public static boolean validateShort(String secret, String token, String... args) {
        return validateShort(secret, token, false, args);
    }

    public static boolean validateShort(String secret, String token, boolean partial, String... args) {
        byte[] bytes;
        try {
            bytes = BASE64_DECODER.decode(token);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Cannot decode token: [{}]", token);
            return false;
        }

        if (invalid(bytes.length <= TIMESTAMP_SIZE, "Token too short: [{}].", token)) {
            return false;
        }

        long expireTM = CryptoUtil.bytesToLong(bytes);
        if (invalid(System.currentTimeMillis() >= expireTM, "Expired token: [{}].", token)) {
            return false;
        }

        // The first 8 decoded bytes serve as the timestamp when rebuilding content from the
        // supplied args, so the expiry is covered by the digest too.
        byte[] hash = hash(secret, toContent(bytes, args));
        int hashLength = partial ? PARTIAL_HASH_SIZE : hash.length;
        // The digest starts after the timestamp and its single zero byte.
        if (invalid(!equals(hash, 0, bytes, TIMESTAMP_SIZE + 1, hashLength), "Hash mismatch: [{}].", token)) {
            return false;
        }

        return true;
    }

    // Layout: timestamp, then every argument's UTF-8 bytes followed by a separator byte
    private static byte[] toContent(byte[] timestamp, String... args) {
        byte[] content;

        if (args.length != 0) {
            int contentLen = 0;
            for (String arg : args) {
                contentLen += arg.getBytes(StandardCharsets.UTF_8).length;
            }

            // Room for the timestamp, all argument bytes and one separator per argument; each
            // argument is encoded once to measure and again to copy.
            content = new byte[TIMESTAMP_SIZE + contentLen + args.length];

            System.arraycopy(timestamp, 0, content, 0, TIMESTAMP_SIZE);
            int offset = TIMESTAMP_SIZE;
            for (String arg : args) {
                byte[] argBytes = arg.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(argBytes, 0, content, offset, argBytes.length);
                content[offset + argBytes.length] = SEPARATOR;
                offset += argBytes.length + 1;
            }
        } else {
            content = new byte[TIMESTAMP_SIZE + 1];
            System.arraycopy(timestamp, 0, content, 0, TIMESTAMP_SIZE);
            content[TIMESTAMP_SIZE] = SEPARATOR;
        }

        return content;
    }

    /**
     * separator is true only for short tokens, which put a zero byte between the timestamp and the
     * digest.
     */
    private static String createToken(byte[] content, byte[] hash, int hashLength, boolean separator) {
        byte[] token = new byte[content.length + hashLength + (separator ? 1 : 0)];

        System.arraycopy(content, 0, token, 0, content.length);
        int offset = content.length;
        if (separator) {
            token[content.length] = SEPARATOR;
            offset++;
        }
        System.arraycopy(hash, 0, token, offset, hashLength);
        return BASE64_ENCODER.encodeToString(token);
    }

    /**
     * Logs msg with the token when condition holds and returns condition, so each check reads as
     * one if.
     */
    private static boolean invalid(boolean condition, String msg, String token) {
        if (condition) {
            LOGGER.warn(msg, token);
        }
        return condition;
    }

    private static byte[] hash(String secret, byte[] content) {
        return hash(secret, content, 0, content.length);
    }

    /**
     * Copies len bytes of content from offset, appends the bytes of secret and returns the
     * CryptoUtil.sha256 digest of the joined buffer; both callers pass offset 0, so the secret
     * follows the content directly.
     */
    private static byte[] hash(String secret, byte[] content, int offset, int len) {
        byte[] content2Sign = new byte[secret.length() + len];
        System.arraycopy(content, offset, content2Sign, 0, len);
        System.arraycopy(secret.getBytes(), 0, content2Sign, len - offset, secret.length());
        return CryptoUtil.sha256(content2Sign);
    }

    private static int indexOf(byte[] array, int offset, byte b) {
        for (int i = offset; i < array.length; i++) {
            if (array[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns false when either range is shorter than length; otherwise ORs the XOR of every byte
     * pair, examining all bytes instead of stopping at the first difference.
     */
    private static boolean equals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        if (a.length - aOffset < length) {
            return false;
        }
        if (b.length - bOffset < length) {
            return false;
        }

        int diff = 0;
        for (int i = 0; i < length; i++) {
            diff |= a[aOffset + i] ^ b[bOffset + i];
        }
        return diff == 0;
    }
}
