/*
 * Reports server time as the local TimeSource plus an offset that sync recomputes; now() reads the
 * volatile offset without taking the lock.
 */
package app.util;

public final class ServerClock {
    public final TimeSource source;
    public volatile long offsetSeconds;

    public ServerClock(TimeSource source) {
        this.source = source;
    }

    public long now() {
        return source.getAsLong() + offsetSeconds;
    }

    public synchronized void sync(long serverTime) {
        if (serverTime <= 0 || serverTime > 253402300799L)
            throw new IllegalArgumentException("server timestamp");

        long apparent = serverTime - source.getAsLong();
        // Drift within 60 counts as none. With local time 1000, server 1030 gives offset 0, while
        // server 1100 gives offset 100.
        offsetSeconds = Math.abs(apparent) > 60 ? apparent : 0;
    }
}
