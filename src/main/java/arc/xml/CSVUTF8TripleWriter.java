package arc.xml;

import arc.streams.LongInputStream;
import arc.utils.StringUtil;

import java.util.Iterator;
import java.util.Stack;

/**
 * Serialize documents to CSV format
 * It is designed for creating a 3 column (SPO) CSV. It takes a column name for the
 * first column (object) and sets the value to that provided via the setObject
 */
public class CSVUTF8TripleWriter extends XmlWriter {

    private XmlOutput _document;

    private static class Element {

        private String _name;
        private String[] _attrs;

        public Element(String name, String[] attrs) {
            _name = name;
            _attrs = attrs;
        }

        public String name() {
            return _name;
        }

        public String[] attributes() {
            return _attrs;
        }
    }
    /**
     * When true, appendToDoc drops all text, but other state such as _first still changes.
     */
    private boolean _discard = false;
    private String _objectColumnName;
    private Object _object = null;
    private Stack<Element> _elements = new Stack<Element>();
    private int _mark;
    /**
     * Marks the header as still pending. It is cleared on the first row even while discarding, so
     * a discarded header is never written later.
     */
    private boolean _first = true;
    private boolean _markFirst = true;

    public CSVUTF8TripleWriter(XmlOutput out, String objectColumnName) {
        _document = out;
        _mark = 0;
        _objectColumnName = objectColumnName;
    }

    /**
     * Set the object to output into the column named using constructor argument
     *
     * @param object
     */
    public void setObject(Object object) {
        _object = object;
    }

    /**
     * Close this writer and the underlying output
     */
    public void close() throws Throwable {
        super.close();
        _document.close();
    }

    /*** Not Used ***/
    public void add(XmlDoc.Element element, boolean self) throws Throwable {
    }

    /**
     * Null and empty values are written bare, giving an empty cell. Values with leading or
     * trailing whitespace, quotes, commas or newlines are quoted.
     */
    private static boolean needsToBeQuoted(String value) {

        if (value == null) {
            return false;
        }
        if (value.length() == 0) {
            return false;
        }
        if (Character.isWhitespace(value.charAt(0))) {
            return true;
        }
        if (Character.isWhitespace(value.charAt(value.length() - 1))) {
            return true;
        }
        if (value.contains("\"")) {
            return true;
        }
        if (value.contains(",")) {
            return true;
        }
        if (value.contains("\n")) {
            return true;
        }
        return false;
    }

    /**
     * Doubles embedded quotes for use inside a quoted cell, so a"b becomes a""b.
     */
    private static String sanitize(String value) {

        if (value == null) {
            return "";
        }
        value = value.replace("\"", "\"\"");
        return value;
    }

    /**
     * Each call writes one row: the object (when set), the xpath and the value. The header has an
     * object column only if an object is set when the first row is written.
     */
    private void addColumnValue(String path, String value) throws Throwable {

        if (_first) {
            if (_object != null) {
                appendToDoc(_objectColumnName);
                appendToDoc(",");
            }
            appendToDoc("xpath,value\n");
            _first = false;
        }
        if (_object != null) {
            if (needsToBeQuoted(_object.toString())) {
                appendToDoc("\"");
                appendToDoc(sanitize(_object.toString()));
                appendToDoc("\"");
            } else {
                appendToDoc(_object.toString());
            }
            appendToDoc(",");
        }
        if (needsToBeQuoted(path)) {
            appendToDoc("\"");
            appendToDoc(sanitize(path));
            appendToDoc("\"");
        } else {
            appendToDoc(path);
        }
        appendToDoc(",");
        if (needsToBeQuoted(value)) {
            appendToDoc("\"");
            appendToDoc(sanitize(value));
            appendToDoc("\"");
        } else if (value != null) {
            appendToDoc(value);
        }
        appendToDoc("\n");
    }

    /**
     * Joins the open elements from the root down, for example a/b[x='1' y='2']. Attribute arrays
     * are name/value pairs, and pairs with null values are left out. Returns null for an empty
     * stack.
     */
    private String elementPath() {
        if (_elements.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        Iterator<Element> elements = _elements.iterator();
        while (elements.hasNext()) {
            Element element = elements.next();
            if (sb.length() > 0) {
                sb.append("/");
            }
            sb.append(element.name());
            String[] attrs = element.attributes();
            if (attrs != null) {
                sb.append("[");
                boolean first = true;
                for (int i = 0; i < attrs.length; i += 2) {
                    if (attrs[i + 1] != null) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append(" ");
                        }
                        sb.append(attrs[i]);
                        sb.append("='");
                        sb.append(StringUtil.escapeSingleQuotes(attrs[i + 1]));
                        sb.append("'");
                    }
                }
                sb.append("]");
            }
        }
        return sb.toString();
    }

    /**
     * With no open elements, the leaf is returned without its attributes.
     */
    private String elementPath(String leaf, String[] attrs) {
        String parentPath = elementPath();
        if (parentPath == null) {
            return leaf;
        }
        String path = parentPath + "/" + leaf;
        if (attrs != null) {
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            for (int i = 0; i < attrs.length; i += 2) {
                if (attrs[i + 1] != null) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(" ");
                    }
                    sb.append(attrs[i]);
                    sb.append("='");
                    sb.append(StringUtil.escapeSingleQuotes(attrs[i + 1]));
                    sb.append("'");
                }
            }
            path = path + "[" + sb.toString() + "]";
        }
        return path;
    }

    /**
     * push a new element writer onto the stack and set the values
     *
     * @param	element	the name of the element
     * @param	attributes an array of names and values for attributes
     */
    public void push(String element, String[] attributes) throws Throwable {

        // Attributes of the root element are dropped, so they never appear in any path.
        if (_elements.isEmpty()) {
            attributes = null;
        }
        _elements.push(new Element(element, attributes));
    }

    /**
     * write out the start and ends tags for the element with the attribute values
     * This will cause the element to be leaf using the default writer type
     *
     * @param	element	the name of the element
     * @param	attributes an array of names and values for attributes
     */
    public void add(String element, String[] attributes) throws Throwable {

        // Writes one row per non-null attribute, with the path parent/@name. The element argument
        // itself is not part of the path.
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i += 2) {
                if (attributes[i + 1] != null) {
                    addColumnValue(elementPath("@" + attributes[i], null), attributes[i + 1]);
                }
            }
        }
    }

    /**
     * write out the start and ends tags for an element.
     *
     * @param	element	the name of the element
     */
    public void add(String element) throws Throwable {
    }

    /**
     * write out the start and ends tags for the element with the attribute values
     * and string value
     * This will cause the element to be be leaf using the default writer type
     *
     * @param	element	the name of the element
     * @param	attributes an array of names and values for attributes
     * @param	value	The value of the element
     */
    public void add(String element, String[] attributes, String value) throws Throwable {

        // A null value produces no row.
        if (value != null) {
            addColumnValue(elementPath(element, attributes), value);
        }
    }

    /**
     * Set the value on the currently active leaf element
     */
    public void setValue(String value, boolean removeUnsafe) throws Throwable {
        // The column holds only the element name, not its full path. An element must be open,
        // because peek on an empty Stack throws EmptyStackException.
        Element element = _elements.peek();
        addColumnValue(element.name(), value);
    }

    /*** Not Used ***/
    public void appValue(String value) throws Throwable {
    }

    /**
     * pop one element off the stack
     */
    public void pop() throws Throwable {
        _elements.pop();
    }

    /**
     * pop all elements off the stack
     */
    public void popAll() throws Throwable {
        while (!_elements.empty()) {
            pop();
        }
    }

    /**
     * Clear the contents of the XML object so that it can be reused
     */
    public void clear() throws Throwable {
        super.clear();
        _document.clear();
        _elements.clear();
        _mark = 0;
        _first = true;
        _markFirst = true;
    }

    /**
     * Determine the amount of memory space for storing results
     */
    public int capacity() throws Throwable {
        return _document.capacity();
    }

    /**
     * set the number of characters that can be stored in the object
     * set this value to prevent multiple allocations when adding large attachments.
     */
    public void ensureCapacity(int capacity) throws Throwable {
        _document.ensureCapacity(capacity);
    }

    /**
     * If true this will stop the object from creating data
     *
     * @param discard
     */
    public void setDiscard(boolean discard) {
        _discard = discard;
    }

    /**
     * set a mark for later reset to mark operation.
     * Push, setValue and add operations that occur after a mark has been called will be undone
     * during a reset.
     */
    public void mark() throws Throwable {

        // The mark records the stack depth, the output position and whether the header is still
        // pending. resetToMark pops back to that depth, rewinds the output and restores _first.
        _mark = _elements.size();
        _markFirst = _first;
        _document.mark();
    }

    /**
     * reset the state of the object to a previously marked state
    Note: 	The mark is set using mark().

    Push, setValue and add operations that occur after a mark has been called will be undone
    during a reset.
     */
    public void resetToMark() throws Throwable {

        _document.resetToMark();
        _first = _markFirst;
        while (_elements.size() > _mark) {
            _elements.pop();
        }
    }

    /**
     * Append the string to the output stream
     */
    protected void appendToDoc(String s) throws Throwable {
        if (_discard) {
            return;
        }
        _document.append(s);
    }

    /**
     * return an input stream that will give a copy of the contents
     */
    public LongInputStream stream() throws Throwable {
        return _document.stream();
    }

    /**
     * Return the presumed mime type for the stream.
     */
    public String streamMimeType() {
        return "text/csv";
    }
}
