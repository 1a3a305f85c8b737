/*
 * One "Key = value" line of a WireGuard config. Comments are already stripped by the caller.
 */
package app.util;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WgLine {
    /** Separates the entries of a list value, such as "10.0.0.2/32, fd00::2/128". */
    public static final Pattern LIST_SEPARATOR = Pattern.compile("\\s*,\\s*");
    public static final Pattern LINE_PATTERN = Pattern.compile("(\\w+)\\s*=\\s*([^\\s#][^#]*)");

    public final String key;
    public final String value;

    public WgLine(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /** Empty when the line has no key, no '=' or no value. */
    public static Optional<WgLine> parse(CharSequence line) {
        Matcher matcher = LINE_PATTERN.matcher(line);
        if (!matcher.matches()) return Optional.empty();
        return Optional.of(new WgLine(matcher.group(1), matcher.group(2).trim()));
    }
}
