/*
 * Records System.nanoTime() when built or restarted; stopHighResolution() measures from that start
 * without resetting it, so repeated stops give growing times.
 */
package arc.utils;

/**
 * Measures elapsed time.
 */
public class Stopwatch {

    private long _start;

    public Stopwatch() {
        _start = System.nanoTime();
    }

    public void startHighResolution() {
        _start = System.nanoTime();
    }

    public HighResolutionDuration stopHighResolution() {
        return new HighResolutionDuration(System.nanoTime() - _start);
    }
}
