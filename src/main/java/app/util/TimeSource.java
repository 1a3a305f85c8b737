/*
 * The local wall clock in whole seconds, the source ServerClock corrects by the server offset.
 */
package app.util;

import java.util.function.LongSupplier;

public final class TimeSource implements LongSupplier {
    /** Division truncates, so 5_999 ms gives 5. */
    @Override
    public long getAsLong() {
        return System.currentTimeMillis() / 1000L;
    }
}
