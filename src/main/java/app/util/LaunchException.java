/*
 * A checked exception that carries a detail message, a cause and the Class it concerns in type.
 */
package app.util;

public final class LaunchException extends Exception {
    public final Class type;

    public LaunchException(Class type, String flags, String detail, Exception cause) {
        super(detail, cause);
        this.type = type;
    }
}
