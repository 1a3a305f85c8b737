package app.core;

import java.util.function.LongSupplier;

// Current wall-clock time in whole seconds.

public final class ClockSupplier implements LongSupplier{
/**
 * Division truncates. For example, 5_999 ms gives 5.
 */
@Override public long getAsLong(){return System.currentTimeMillis()/(long)1000;}
}
