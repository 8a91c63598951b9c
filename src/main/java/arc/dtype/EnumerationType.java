/*
 * Accepts a text only when it equals one of the given values exactly, case included; the name is
 * the values joined by '|'.
 */
package arc.dtype;

import java.util.Arrays;

/**
 * One of a list of values.
 */
public class EnumerationType extends DataType {

    private String[] _values;

    public EnumerationType(String[] values) {
        super(String.join("|", values));
        _values = values;
    }

    public boolean valid(String value) {
        return Arrays.asList(_values).contains(value);
    }
}
