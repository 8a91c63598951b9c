package arc.clock;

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

    public static java.util.Date currentDateAndTime() {
        return new java.util.Date();
    }
}
