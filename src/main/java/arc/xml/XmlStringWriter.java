package arc.xml;

import arc.utils.XssSanitizer;

import java.util.Stack;

/**
 * An XmlWriter that builds XML text. document() returns the text written so far, with every
 * element still open closed.
 */
public class XmlStringWriter extends XmlWriter {

    private StringBuilder _doc = new StringBuilder();
    private Stack<String> _elements = new Stack<String>();

    /**
     * A writer without a root: the document is a sequence of elements.
     */
    public XmlStringWriter() {
    }

    /**
     * A writer whose document is rooted at the given element.
     */
    public XmlStringWriter(String rootName) {
        _doc.append('<').append(rootName).append('>');
        _elements.push(rootName);
    }

    public void push(String name, String[] attributes) {
        _doc.append('<').append(name);
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i += 2) {
                if (attributes[i + 1] != null) {
                    _doc.append(' ').append(attributes[i]).append("=\"").append(safeValue(attributes[i + 1])).append('"');
                }
            }
        }
        _doc.append('>');
        _elements.push(name);
    }

    public void setValue(String value, boolean removeUnsafe) {
        if (removeUnsafe) {
            value = withoutUnsafe(value);
        }
        _doc.append(safeValue(value));
    }

    public void pop() {
        _doc.append("</").append(_elements.pop()).append('>');
    }

    /**
     * The XML text, with the elements still open closed.
     */
    public String document() {
        StringBuilder sb = new StringBuilder(_doc);
        for (int i = _elements.size() - 1; i >= 0; i--) {
            sb.append("</").append(_elements.get(i)).append('>');
        }
        return sb.toString();
    }

    /**
     * Escape the XML special characters of the value.
     */
    public static String safeValue(String value) {
        return XssSanitizer.sanitize(value);
    }
}
