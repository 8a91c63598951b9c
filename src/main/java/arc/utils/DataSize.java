package arc.utils;

import java.util.Locale;

/**
 * Turns byte counts into a number and a unit, in powers of 1024: 8,192,000 bytes is "7.81" "MB".
 */
public class DataSize {

    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};

    private static int unit(double bytes) {
        int u = 0;
        while (Math.abs(bytes) >= 1024 && u < UNITS.length - 1) {
            bytes /= 1024;
            u++;
        }
        return u;
    }

    /**
     * The number, in the unit that bytesToUnits gives, with two decimals.
     */
    public static String bytesToUnitSize(double bytes) {
        return String.format(Locale.ROOT, "%.2f", bytes / Math.pow(1024, unit(bytes)));
    }

    public static String bytesToUnits(double bytes) {
        return UNITS[unit(bytes)];
    }

    public static String bytesToString(long bytes) {
        return bytesToUnitSize(bytes) + " " + bytesToUnits(bytes);
    }

    /**
     * The rate of bytes over the seconds, as a number.
     */
    public static String bytesToUnitSizePerSecond(double bytes, double secs) {
        return bytesToUnitSize(bytes / secs);
    }

    /**
     * The unit of the rate of bytes over the seconds, for example "MB/s".
     */
    public static String bytesToUnitsPerSecond(double bytes, double secs) {
        return bytesToUnits(bytes / secs) + "/s";
    }
}
