/*
 * Accepts every text, null included, as valid() never looks at its argument; the name is "string".
 */
package arc.dtype;

/**
 * Any text.
 */
public class StringType extends DataType {

    public static final StringType DEFAULT = new StringType();

    public StringType() {
        super("string");
    }

    public boolean valid(String value) {
        return true;
    }
}
