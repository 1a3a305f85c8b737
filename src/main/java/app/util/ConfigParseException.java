/*
 * A WireGuard config that cannot be parsed; the cause, when there is one, says which value failed.
 */
package app.util;

public final class ConfigParseException extends Exception {
    public ConfigParseException(Throwable cause) {
        super(cause);
    }
}
