/*
 * Accepts a text that parses as an int at or above a minimum; a text that is not a number or is
 * out of int range is invalid.
 */
package arc.dtype;

/**
 * An integer, with a minimum.
 */
public class IntegerType extends DataType {

    public static final IntegerType DEFAULT = new IntegerType(Integer.MIN_VALUE);
    public static final IntegerType POSITIVE = new IntegerType(0);
    public static final IntegerType POSITIVE_ONE = new IntegerType(1);

    private int _min;

    public IntegerType(int min) {
        // Integer.MIN_VALUE means no lower bound, so the name is just "integer"; a minimum of 1
        // gives "integer >= 1".
        super(min == Integer.MIN_VALUE ? "integer" : "integer >= " + min);
        _min = min;
    }

    public boolean valid(String value) {
        try {
            return Integer.parseInt(value) >= _min;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
