/*
 * Holds a millisecond count, made only through duration(), and prints it as fractional seconds:
 * 1500 ms gives "1.5 secs".
 */
package arc.utils;

/**
 * An elapsed time, in milliseconds.
 */
public class Duration {

    private long _millis;

    private Duration(long millis) {
        _millis = millis;
    }

    public static Duration duration(long millis) {
        return new Duration(millis);
    }

    public double convertToSeconds() {
        return _millis / 1000.0;
    }

    public String toString() {
        return convertToSeconds() + " secs";
    }
}
