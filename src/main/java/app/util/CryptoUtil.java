/*
 * Static byte and encoding helpers. They cover Base64 encoding and strict decoding, array
 * concatenation, hex conversion both ways, and SHA-256 and HMAC-SHA256. The hash helpers wrap
 * checked JCA failures in IllegalStateException, and one SecureRandom is shared by all callers.
 */
package app.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {

    public static final SecureRandom random = new SecureRandom();

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Sums the lengths in one pass and then copies in a second, keeping the argument order. No
     * arguments give an empty array, and a null chunk throws.
     */
    public static byte[] concat(byte[]... chunks) {
        int length = 0;
        for (byte[] chunk : chunks) {
            length += chunk.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, out, offset, chunk.length);
            offset += chunk.length;
        }
        return out;
    }

    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // The & 255 turns a signed byte into 0 to 255, so -1 prints "ff" rather than a
            // sign-extended value. The output is always two lower-case digits per byte.
            builder.append(String.format(Locale.US, "%02x", b & 255));
        }
        return builder.toString();
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * keyLength is the largest accepted input length in characters and must be from 1 to 699052. A
     * null or longer value is rejected before any decoding, and invalid Base64 characters make
     * decode throw.
     */
    public static byte[] decodeBase64(String value, int keyLength) {
        if (keyLength < 1 || keyLength > 699052 || value == null || value.length() > keyLength) {
            throw new IllegalArgumentException("base64");
        }
        byte[] decoded = Base64.getDecoder().decode(value);
        // Re-encoding must give back exactly the input, so forms that decode but are not what the
        // encoder writes, such as a missing "=" padding, are rejected.
        if (!base64Encode(decoded).equals(value)) {
            throw new IllegalArgumentException("noncanonical base64");
        }
        return decoded;
    }

    /**
     * Odd lengths are rejected, and Character.digit returns -1 for non-hex characters. Both letter
     * cases are accepted, so "1F" and "1f" both give the byte 31 (high 1, low 15).
     */
    public static byte[] fromHex(String value) {
        if ((value.length() & 1) != 0) {
            throw new IllegalArgumentException();
        }
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(value.charAt(i << 1), 16);
            int low = Character.digit(value.charAt((i << 1) + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException();
            }
            out[i] = (byte) ((high << 4) + low);
        }
        return out;
    }
}
