/*
 * Turns strings into lowercase hex text: hash as a SHA-256 digest, and encode as raw UTF-8 bytes,
 * with decode as its inverse.
 */
package hk.braderix.m6.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * hash gives the same hex text for the same input on every device. encode writes the UTF-8 bytes
 * as hex, so an encoded line holds no spaces or newlines; decode reverses it.
 */
public abstract class StringHashUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String hash(String s) {
        try {
            // A SHA-256 digest is 32 bytes, so the result is always 64 hex characters.
            return toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF8)));
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String s) {
        return toHex(s.getBytes(UTF8));
    }

    /**
     * Returns null when the text is not hex of even length.
     */
    public static String decode(String s) {
        try {
            // Integer division: a 3-character input gives 1 byte, which the length check then
            // rejects.
            byte[] bytes = new byte[s.length() / 2];
            if (bytes.length * 2 != s.length()) {
                return null;
            }
            for (int i = 0; i < bytes.length; i++) {
                // Each character pair becomes one byte. The cast wraps values above 127 to
                // negative bytes, which is the form UTF-8 decoding expects.
                bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            }
            return new String(bytes, UTF8);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps a negative byte into 0 to 255, so -1 prints as ff and every
            // byte is two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

}
