package arc.xml;

import arc.streams.LongInputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Serialize documents to CSV format
 */
public class CSVUTF8Writer extends XmlWriter {

    private XmlOutput _document;

    private static class Element {

        private String _name;
        private Object _attrs;

        public Element(String name, Object attrs) {
            _name = name;
            _attrs = attrs;
        }

        public String name() {
            return _name;
        }
    }

    private class NameValuePair {

        private String _name;
        private String _value;

        public NameValuePair(String name, String value) {
            _name = name;
            _value = value;
        }

        public String name() {
            return _name;
        }

        public String value() {
            return _value;
        }

        public void addValue(String value) {
            // Multi-step values are joined with the constructor's separator, which is "\n\r" by
            // default.
            _value = _value + _separator + value;
        }
    }
    private boolean _discard = false;
    private Stack<Element> _elements = new Stack<Element>();
    /**
     * Non-null while the header is pending. Column values are buffered here until the first
     * top-level element pops, then written as a header line and the first data row.
     */
    private List<NameValuePair> _firstLine;
    private boolean _includeHeader;
    private int _mark;
    private List<NameValuePair> _markFirstLine;
    private int _markFirstLineSize;
    private int _markColumnNumber;
    private int _columnNumber;
    /**
     * Nesting depth of beginMultiAdd. While it is above zero, values accumulate in _multiValue
     * instead of being written.
     */
    private int _multi;
    private NameValuePair _multiValue;
    private String _separator;

    public CSVUTF8Writer(XmlOutput out) {
        this(out, "\n\r");
    }

    public CSVUTF8Writer(XmlOutput out, String seperator) {
        this(out, seperator, true);
    }

    public CSVUTF8Writer(XmlOutput out, String seperator, boolean includeHeader) {
        _document = out;
        _mark = 0;
        _columnNumber = 0;
        _multi = 0;
        _multiValue = null;
        _separator = seperator;
        _includeHeader = includeHeader;
        if (includeHeader) {
            _firstLine = new ArrayList<NameValuePair>();
        }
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

    private static String sanitize(String value) {

        if (value == null) {
            return "";
        }
        value = value.replace("\"", "\"\"");
        return value;
    }

    /**
     * In multi mode, the name from the first call labels the combined value. Otherwise a comma
     * goes before every column except the first in a row.
     */
    public void addColumnValue(String name, String value) throws Throwable {

        if (_multi > 0) {
            if (_multiValue == null) {
                _multiValue = new NameValuePair(name, value);
            } else {
                _multiValue.addValue(value);
            }
            return;
        }
        if (_firstLine == null) {
            if (_columnNumber++ > 0) {
                appendToDoc(",");
            }
            if (needsToBeQuoted(value)) {
                appendToDoc("\"");
                appendToDoc(sanitize(value));
                appendToDoc("\"");
            } else if (value != null) {
                appendToDoc(value);
            }
        } else {
            _firstLine.add(new NameValuePair(name, value));
        }
    }

    /**
     * push a new element writer onto the stack and set the values
     *
     * @param	element	the name of the element
     * @param	attributes an array of names and values (as a string array) for attributes
     */
    public void push(String element, String[] attributes) throws Throwable {

        // Root element attributes are ignored. Every other non-null attribute becomes a column
        // named after the attribute.
        if (_elements.isEmpty()) {
            attributes = null;
        }
        _elements.push(new Element(element, attributes));
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i += 2) {
                if (attributes[i + 1] != null) {
                    addColumnValue(attributes[i], attributes[i + 1]);
                }
            }
        }
    }

    /**
     * write out the start and ends tags for the element with the attribute values
     * This will cause the element to be leaf using the default writer type
     *
     * @param	element	the name of the element
     * @param	attributes an array of names and values for attributes
     */
    public void add(String element, String[] attributes) throws Throwable {
        // Adds an empty cell for the element, since the value is null.
        addColumnValue(element, null);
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
        push(element, attributes);
        setValue(value, true);
        pop();
    }

    /**
     * start a multi step add operation
     */
    public void beginMultiAdd() {
        _multi++;
    }

    /**
     * end the multi-step add operation
     */
    public void endMultiAdd() throws Throwable {
        // Only the outermost endMultiAdd writes the combined value, as a single column.
        if (--_multi == 0) {
            if (_multiValue != null) {
                addColumnValue(_multiValue.name(), _multiValue.value());
                _multiValue = null;
            }
        }
    }

    /**
     * Set the value on the currently active leaf element
     */
    public void setValue(String value, boolean removeUnsafe) throws Throwable {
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
        // Popping the last open element ends the row. If the header is still pending it is written
        // first, so buffered a=1 and b=2 produce "a,b\n1,2\n".
        _elements.pop();
        if (_elements.isEmpty()) {
            if (_firstLine != null) {
                // Complete first line and output columns
                List<NameValuePair> firstLine = _firstLine;
                // Cleared before the loops so that addColumnValue writes directly instead of
                // buffering again.
                _firstLine = null;
                for (int i=0; i<firstLine.size(); i++) {
                    NameValuePair pair = firstLine.get(i);
                    this.addColumnValue(null,pair.name());
                }
                // End line
                appendToDoc("\n");
                _columnNumber = 0;
                // Output the values of the first row
                for (int i=0; i<firstLine.size(); i++) {
                    NameValuePair pair = firstLine.get(i);
                    this.addColumnValue(null,pair.value());
                }
            }
            // End line
            appendToDoc("\n");
            _columnNumber = 0;
        }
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
        _columnNumber = 0;
        _firstLine = _includeHeader ? new ArrayList<NameValuePair>() : null;
        _markFirstLine = _firstLine;
        _markFirstLineSize = 0;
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

        _mark = _elements.size();
        _markColumnNumber = _columnNumber;
        _markFirstLine = _firstLine;
        _markFirstLineSize = _firstLine == null ? 0 : _firstLine.size();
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
        _columnNumber = _markColumnNumber;
        _firstLine = _markFirstLine;
        if (_firstLine != null) {
            _firstLine.subList(_markFirstLineSize, _firstLine.size()).clear();
        }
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

    /**
     * Does this object generate column heading information
     */
    public boolean includeColumnHeadings() {
        if (_firstLine==null) {
            return false;
        }
        return true;
    }

    /**
     * Writes the given column headings as the first line.
     * If this method is called then it must be before the first row is created
     */
    public void setColHeadings(String[] colHeaders) throws Throwable {
        if (_firstLine==null) {
            return;
        }
        // Cleared first so the headings go straight to the output. Once the first row has been
        // written, this method does nothing.
        _firstLine = null;
        for (int i=0; i<colHeaders.length; i++) {
            this.addColumnValue(null,colHeaders[i]);
        }
        // End line
        appendToDoc("\n");
        _columnNumber = 0;
    }

    /**
     * This method is used to end a row
     * This is needed if the tags have been created but no data added to the
     * end of a row.
     */
    public void endRow() throws Throwable {
        // End line
        appendToDoc("\n");
        // Resetting the count lets the next value start without a leading comma.
        _columnNumber = 0;
    }
}
