/*
 * Holds a boolean and two long values, all set once when the object is built.
 */
package app.util;

public final class TimedFlag {
    public final boolean flag;
    public final long first;
    public final long second;

    public TimedFlag(boolean flag, long first, long second) {
        this.flag = flag;
        this.first = first;
        this.second = second;
    }
}
