/*
 * Holds a key as its own copy of the given bytes and converts it to and from a 44-character padded
 * base64 string, or to a lowercase hex string. decode and toBase64 each handle ten full groups of
 * 3 bytes and 4 characters, then one final partial group, so both assume exactly 32 bytes.
 * decodeGroup and encodeGroup map characters with arithmetic masks instead of branches or lookup
 * tables. decode gathers invalid-character flags from every group and throws once at the end.
 * equals compares contents, so two keys decoded from the same string are equal.
 */
package app.util;

import java.security.MessageDigest;
import java.util.Arrays;

/** A 32-byte key with base64 and hex representations. */
public final class ByteKey {

    public final byte[] bytes;

    public ByteKey(byte[] bytes) {
        // Copying means later writes to the caller's array do not change this key.
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    /** Parse base64 string representation. */
    public static ByteKey decode(String encoded) throws KeyFormatException {
        char[] input = encoded.toCharArray();
        // 32 bytes need ceil(32/3) = 11 groups of four characters, 44 in all, and the single
        // trailing '=' pads the last group, which carries only two bytes.
        if (input.length != 44 || input[43] != '=')
            throw new KeyFormatException();
        byte[] output = new byte[32];
        int invalidBits = 0;
        int i = 0, j = 0;
        int group;
        for (; i < 10; i++, j += 3) {
            group = decodeGroup(input, i << 2);
            // Bit 31 is set only when some character in the group was invalid; see decodeGroup.
            invalidBits |= group >>> 31;
            output[j] = (byte) (group >>> 16 & 0xFF);
            output[j + 1] = (byte) (group >>> 8 & 0xFF);
            output[j + 2] = (byte) (group & 0xFF);
        }
        // Characters 40 to 42 carry bytes 30 and 31, and the appended 'A' (value 0) fills out a
        // four-character group.
        group = decodeGroup(new char[]{ input[i << 2], input[(i << 2) + 1], input[(i << 2) + 2], 'A' }, 0);
        output[j] = (byte) (group >>> 16 & 0xFF);
        output[j + 1] = (byte) (group >>> 8 & 0xFF);
        // The low byte of this group must be zero, which forces the two spare low bits of
        // character 42 to be zero, so a string with nonzero trailing bits is rejected.
        invalidBits |= group >>> 31 | group & 0xFF;
        if (invalidBits != 0)
            throw new KeyFormatException();
        return new ByteKey(output);
    }

    /** Returns base64 string representation. */
    public String toBase64() {
        char[] output = new char[44];
        int i = 0, j = 0;
        for (; i < bytes.length / 3; i++, j += 4) {
            encodeGroup(bytes, i * 3, output, j);
        }
        // The last two bytes (30 and 31) are encoded with a zero third byte, and the fourth
        // character this produces is then overwritten with '='.
        encodeGroup(new byte[]{ bytes[i * 3], bytes[i * 3 + 1], 0 }, 0, output, j);
        output[43] = '=';
        return new String(output);
    }

    /** Returns lowercase hex string representation. */
    public String toHex() {
        char[] chars = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            int c = (bytes[i] >> 4) & 0x0F;
            // Branchless nibble-to-digit: for c >= 10 the mask term is 0, so c=11 gives 87+11 =
            // 98, 'b'; for c < 10 the term is ~38 = -39, so c=3 gives 87+3-39 = 51, '3'.
            chars[i << 1] = (char) (87 + c + (((c - 10) >> 8) & ~38));
            c = bytes[i] & 0x0F;
            chars[(i << 1) + 1] = (char) (87 + c + (((c - 10) >> 8) & ~38));
        }
        return new String(chars);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (null == obj || obj.getClass() != ByteKey.class) return false;
        // MessageDigest.isEqual compares the two arrays' contents.
        return MessageDigest.isEqual(bytes, ((ByteKey) obj).bytes);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // XORs in one value per complete 4-byte run; only the contents are read, so equal keys
        // hash equally.
        for (int i = 0; i < bytes.length / 4; i++) {
            int j = i << 2;
            hash ^= bytes[j] + (bytes[j + 1] >> 8) + (bytes[j + 2] >> 16) + (bytes[j + 3] >> 24);
        }
        return hash;
    }

    /** Decodes four base64 characters into 24 bits; a negative result marks an invalid character. */
    public static int decodeGroup(char[] chars, int offset) {
        int group = 0;
        for (int i = 0; i < 4; i++) {
            int c = chars[i + offset];
            int base64 = -1;
            // The AND of the two differences stays negative only when c lies strictly between the
            // bounds, so each line adds a nonzero amount only for its range: 'A'..'Z' become
            // 0..25, 'a'..'z' 26..51, '0'..'9' 52..61, '+' 62 and '/' 63. For example 'a'=97 gives
            // -1 + (97-70) = 26. Any other character stays -1.
            base64 += (((64 - c) & (c - 91)) >>> 8) & (c - 64);
            base64 += (((96 - c) & (c - 123)) >>> 8) & (c - 70);
            base64 += (((47 - c) & (c - 58)) >>> 8) & (c + 5);
            base64 += (((42 - c) & (c - 44)) >>> 8) & 63;
            base64 += (((46 - c) & (c - 48)) >>> 8) & 64;
            // A -1 shifted left keeps its sign bit set, so one invalid character makes the whole
            // group negative.
            group |= base64 << (18 - i * 6);
        }
        return group;
    }

    public static void encodeGroup(byte[] input, int in_offset, char[] chars, int out_offset) {
        byte[] in = new byte[]{ input[in_offset], input[in_offset + 1], input[in_offset + 2], 0 };
        byte[] base64 = new byte[4];
        base64[0] = (byte) (in[0] >>> 2 & 63);
        base64[1] = (byte) ((in[1] & 0xFF) >>> 4 | (in[0] << 4) & 63);
        base64[2] = (byte) ((in[2] & 0xFF) >>> 6 | (in[1] << 2) & 63);
        base64[3] = (byte) (in[2] & 63);
        for (int i = 0; i < 4; i++) {
            int b = base64[i];
            // Maps 0..63 back to characters without branches: b=30 gives 65+6+30 = 101 'e', b=55
            // gives 65+6-75+55 = 51 '3', b=62 gives 43 '+', and b=63 gives 47 '/'.
            b += 65 + ((25 - b) >>> 8 & 6) - ((51 - b) >>> 8 & 75) - ((61 - b) >>> 8 & 15) + ((62 - b) >>> 8 & 3);
            chars[i + out_offset] = (char) b;
        }
    }
}
