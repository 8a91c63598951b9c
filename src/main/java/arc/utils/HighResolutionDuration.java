package arc.utils;

/**
 * An elapsed time at nanosecond resolution.
 */
public class HighResolutionDuration {

    private final long _nanos;

    public HighResolutionDuration(long nanos) {
        _nanos = nanos;
    }

    public String toString() {
        return String.format("%.3f ms", _nanos / 1e6);
    }
}
