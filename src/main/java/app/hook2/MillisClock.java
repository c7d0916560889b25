/*
 * Supplies monotonic milliseconds from System.nanoTime, unaffected by wall-clock changes.
 */
package app.hook2;

import java.util.function.LongSupplier;

public final class MillisClock implements LongSupplier {
    @Override
    public final long getAsLong() {
        return System.nanoTime() / 1000000L;
    }
}
