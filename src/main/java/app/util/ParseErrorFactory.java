/*
 * Supplies the parse error for a config line that is not "Key = value". section is 0 for an
 * [Interface] line and 1 for a [Peer] line.
 */
package app.util;

import java.util.function.Supplier;

public final class ParseErrorFactory implements Supplier<ConfigParseException> {
    public final byte section;

    public ParseErrorFactory(byte section) {
        this.section = section;
    }

    @Override
    public ConfigParseException get() {
        return new ConfigParseException(null);
    }
}
