/*
 * Wraps the system's millisecond wall clock, its nanosecond timer, which only measures intervals,
 * and the current Date; it has no instances.
 */
package arc.clock;

import java.util.Date;

/**
 * The program's clock.
 */
public final class SystemClock {

    private SystemClock() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long nanoTime() {
        return System.nanoTime();
    }

    public static Date currentDateAndTime() {
        return new Date();
    }
}
