/*
 * Parses and compares three-part numeric versions such as 1.10.0. compare parses both sides before
 * comparing them, so invalid input on either side makes it throw IllegalArgumentException.
 */
package app.util;

import java.util.regex.Pattern;

public abstract class VersionUtils {
    /**
     * Requires exactly three dot-separated digit groups, so "1.2", "1.2.3-beta" and "v1.2.3" do
     * not match.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+(?:\\.[0-9]+){2}");

    public static int compare(String a, String b) {
        long[] left = parseVersion(a);
        long[] right = parseVersion(b);
        for (int i = 0; i < 3; i++) {
            long leftPart = left[i];
            long rightPart = right[i];
            // The comparison is numeric, not textual: "1.10.0" against "1.9.3" returns 1 at the
            // second part.
            if (leftPart < rightPart) {
                return -1;
            }
            if (leftPart > rightPart) {
                return 1;
            }
        }
        return 0;
    }

    public static long[] parseVersion(String str) {
        if (str == null || !VERSION_PATTERN.matcher(str.trim()).matches()) {
            throw new IllegalArgumentException("invalid version");
        }
        String[] parts = str.trim().split("\\.");
        long[] result = new long[3];
        for (int i = 0; i < 3; i++) {
            long out;
            try {
                long num = Long.parseLong(parts[i]);
                result[i] = num;
                out = num;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid version", e);
            }
            // Leading zeros are accepted, so "01.2.3" gives 1. A part above Integer.MAX_VALUE, or
            // too long to fit in a long, is rejected.
            if (out > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("invalid version");
            }
        }
        return result;
    }
}
