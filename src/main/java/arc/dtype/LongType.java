/*
 * Accepts a text when Long.parseLong succeeds and the value is at least the minimum; with a
 * minimum of 1, "0" and "abc" are both invalid.
 */
package arc.dtype;

/**
 * A long integer, with a minimum.
 */
public class LongType extends DataType {

    public static final LongType POSITIVE = new LongType(0);
    public static final LongType POSITIVE_ONE = new LongType(1);

    private long _min;

    public LongType(long min) {
        super("long >= " + min);
        _min = min;
    }

    public boolean valid(String value) {
        try {
            return Long.parseLong(value) >= _min;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
