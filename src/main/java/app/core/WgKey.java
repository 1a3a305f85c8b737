/*
 * Holds a 32-byte key and converts it to and from 44-character padded Base64 and to lowercase hex,
 * using arithmetic on character codes instead of table lookups. fromBase64 decodes ten
 * four-character groups plus a three-character tail and collects every error in one flag checked
 * only at the end; toBase64 mirrors that layout. equals compares bytes with MessageDigest.isEqual.
 */
package app.core;

import java.security.MessageDigest;
import java.util.Arrays;

/** Immutable 32-byte WireGuard key with constant-time Base64 parsing. */
public final class WgKey
{
    public final byte[] bytes;

    public WgKey(byte[] value)
    {
        // The array is copied, so later changes to the caller's array do not affect the key.
        bytes = Arrays.copyOf(value, value.length);
    }

    public static WgKey fromBase64(String value) throws KeyFormatException
    {
        char[] chars = value.toCharArray();
        // 32 bytes are 10 full groups (40 chars) plus 2 bytes in 3 chars, then one '='.
        if (chars.length != 44 || chars[43] != '=') {
            throw new KeyFormatException();
        }
        byte[] output = new byte[32];
        int invalid = 0;

        for (int group = 0; group < 10; group++) {
            int packed = decodeGroup(chars, group * 4);
            // A negative group, meaning some digit was invalid, sets the flag's low bit.
            invalid |= packed >>> 31;
            output[group * 3] = (byte) ((packed >>> 16) & 0xff);
            output[group * 3 + 1] = (byte) ((packed >>> 8) & 0xff);
            output[group * 3 + 2] = (byte) (packed & 0xff);
        }

        // 'A' decodes to 0 and fills the missing fourth digit.
        char[] tail = new char[] {chars[40], chars[41], chars[42], 'A'};
        int packed = decodeGroup(tail, 0);
        output[30] = (byte) ((packed >>> 16) & 0xff);
        output[31] = (byte) ((packed >>> 8) & 0xff);
        invalid |= packed >>> 31;
        // The third byte holds the last character's two spare bits, so a non-zero value marks a
        // non-canonical encoding and is rejected.
        invalid |= packed & 0xff;

        if (invalid != 0) {
            throw new KeyFormatException();
        }
        return new WgKey(output);
    }

    public String toBase64()
    {
        char[] output = new char[44];
        int group = 0;
        for (; group < bytes.length / 3; group++) {
            encodeGroup(bytes, group * 3, output, group * 4);
        }
        // For 32 bytes group is 10, so bytes 30 and 31 plus a zero make the last group, whose
        // fourth char is then replaced by '='.
        byte[] tail = new byte[] {bytes[group * 3], bytes[group * 3 + 1], 0};
        encodeGroup(tail, 0, output, group * 4);
        output[43] = '=';
        return new String(output);
    }

    public String toHex()
    {
        char[] digits = new char[64];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            int high = value >> 4;
            int low = value & 0x0f;
            // For a nibble below 10 the shifted term is -1, the mask adds -39 and the result is
            // '0' plus the nibble; for 10 to 15 it is 0, giving 'a' to 'f'. So 0xab gives "ab".
            digits[i * 2] = (char) (high + 'a' - 10 + ((high - 10) >> 8 & -39));
            digits[i * 2 + 1] = (char) (low + 'a' - 10 + ((low - 10) >> 8 & -39));
        }
        return new String(digits);
    }

    @Override
    public boolean equals(Object other)
    {
        return other == this || (other != null && getClass() == other.getClass()
                && MessageDigest.isEqual(bytes, ((WgKey) other).bytes));
    }

    @Override
    public int hashCode()
    {
        int value = 0;
        // XORs a value from each 4-byte chunk, reading only the bytes that equals compares.
        for (int i = 0; i < bytes.length / 4; i++) {
            value ^= bytes[i * 4] + (bytes[i * 4 + 1] >> 8)
                    + (bytes[i * 4 + 2] >> 16) + (bytes[i * 4 + 3] >> 24);
        }
        return value;
    }

    /** Branch-free decoding of four Base64 digits; an invalid digit makes the result negative. */
    public static int decodeGroup(char[] input, int offset)
    {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int c = input[offset + i];
            // Each range test is negative only when c lies in the range, so the unsigned shift
            // keeps its mask. Letters A to Z give 0 to 25, a to z 26 to 51, digits 52 to 61, '+'
            // 62 and '/' 63, e.g. 'B' is 66 - 64 - 1 = 1; any other character stays -1.
            int n = (((('A' - 1 - c) & (c - ('Z' + 1))) >>> 8) & (c - 64)) - 1;
            n += ((('a' - 1 - c) & (c - ('z' + 1))) >>> 8) & (c - 70);
            n += ((('0' - 1 - c) & (c - ('9' + 1))) >>> 8) & (c + 5);
            n += ((('+' - 1 - c) & (c - ('+' + 1))) >>> 8) & 63;
            n += ((('/' - 1 - c) & (c - ('/' + 1))) >>> 8) & 64;
            // A -1 digit fills the upper bits and makes the whole group negative.
            value |= n << (18 - i * 6);
        }
        return value;
    }

    /** Branch-free encoding of three bytes into four Base64 digits. */
    public static void encodeGroup(byte[] input, int inputOffset,
            char[] output, int outputOffset)
    {
        int a = input[inputOffset] & 0xff;
        int b = input[inputOffset + 1] & 0xff;
        int c = input[inputOffset + 2] & 0xff;
        // Splits the 24 bits of a, b and c into four 6-bit values.
        byte[] values = new byte[] {
                (byte) (a >>> 2), (byte) (((a << 4) | (b >>> 4)) & 63),
                (byte) (((b << 2) | (c >>> 6)) & 63), (byte) (c & 63) };
        for (int i = 0; i < 4; i++) {
            int v = values[i];
            int x = 'A' + v;
            // Each term is non-zero only when v passes its bound, shifting from 'A' + v into the
            // next range: 52 becomes 65 + 52 + 6 - 75 = '0', 62 becomes '+', 63 becomes '/'.
            x += ((25 - v) >>> 8) & 6;
            x -= ((51 - v) >>> 8) & 75;
            x -= ((61 - v) >>> 8) & 15;
            x += ((62 - v) >>> 8) & 3;
            output[outputOffset + i] = (char) x;
        }
    }
}
