package arc.dtype;

/**
 * A boolean: "true" or "false", in any case.
 */
public class BooleanType extends DataType {

    public static final BooleanType DEFAULT = new BooleanType();

    public BooleanType() {
        super("boolean");
    }

    public boolean valid(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    /**
     * True only for "true", in any case.
     */
    public static boolean booleanValue(String value) {
        return "true".equalsIgnoreCase(value);
    }

    public static String toString(boolean value) {
        return value ? "true" : "false";
    }
}
