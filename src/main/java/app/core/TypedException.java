/*
 * Checked exception that keeps a Class in type beside its message and cause.
 */
package app.core;

public final class TypedException extends Exception {
    public final Class type;

    public TypedException(Class type, String code, String message, Exception cause) {
        super(message, cause);
        this.type = type;
    }
}
