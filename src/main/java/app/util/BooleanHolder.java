/*
 * Holds a single boolean that is set once when the object is built.
 */
package app.util;

public final class BooleanHolder {
    public final boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }
}
