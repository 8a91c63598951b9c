package arc.xml;

/**
 * A push/pop streaming XML builder: push opens an element, setValue gives the open element its
 * value and pop closes it. Attributes are given as name/value pairs in sequence; a pair whose
 * value is null is left out.
 */
public abstract class XmlWriter {

    /**
     * Open an element with the given attributes (may be null).
     */
    public abstract void push(String name, String[] attributes) throws Throwable;

    /**
     * Set the value of the open element.
     *
     * @param removeUnsafe Whether characters that XML cannot hold are dropped from the value.
     */
    public abstract void setValue(String value, boolean removeUnsafe) throws Throwable;

    /**
     * Close the open element.
     */
    public abstract void pop() throws Throwable;

    /**
     * The value without the characters that XML cannot hold.
     */
    protected static String withoutUnsafe(String value) {
        return value.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "");
    }

    public void push(String name) throws Throwable {
        push(name, (String[]) null);
    }

    public void push(String name, String[] attributes, String value) throws Throwable {
        push(name, attributes);
        if (value != null) {
            setValue(value, true);
        }
    }

    /**
     * Add a leaf element with the given attributes and value.
     */
    public void add(String name, String[] attributes, String value) throws Throwable {
        push(name, attributes, value);
        pop();
    }

    public void add(String name, String value) throws Throwable {
        add(name, null, value);
    }

    public void add(String name, long value) throws Throwable {
        add(name, null, Long.toString(value));
    }

    public void add(String name, int value) throws Throwable {
        add(name, null, Integer.toString(value));
    }

    public void add(String name, double value) throws Throwable {
        add(name, null, Double.toString(value));
    }

    public void add(String name, boolean value) throws Throwable {
        add(name, null, Boolean.toString(value));
    }

    /**
     * Close this writer. Subclasses that hold an output close it too.
     */
    public void close() throws Throwable {
    }

    /**
     * Clear the content so that the writer can be reused.
     */
    public void clear() throws Throwable {
    }
}
