package arc.dtype;

/**
 * The type of a value given as text, for example a command line option: it tells which texts are
 * valid.
 */
public abstract class DataType {

    private String _name;

    protected DataType(String name) {
        _name = name;
    }

    /**
     * A description of the valid values, for example "integer >= 1".
     */
    public String name() {
        return _name;
    }

    /**
     * Whether the text is a valid value of this type.
     */
    public abstract boolean valid(String value);
}
