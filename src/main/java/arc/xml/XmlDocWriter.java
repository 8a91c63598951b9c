package arc.xml;

import java.util.Stack;

/**
 * An XmlWriter that builds an element tree in memory. document() returns an element named
 * "document" that holds every top-level element written, so callers look paths up below it.
 */
public class XmlDocWriter extends XmlWriter {

    private XmlDoc.Element _doc = new XmlDoc.Element("document");
    private Stack<XmlDoc.Element> _elements = new Stack<XmlDoc.Element>();

    public void push(String name, String[] attributes) {
        XmlDoc.Element e = new XmlDoc.Element(name);
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i += 2) {
                if (attributes[i + 1] != null) {
                    e.setAttribute(attributes[i], attributes[i + 1]);
                }
            }
        }
        (_elements.isEmpty() ? _doc : _elements.peek()).add(e);
        _elements.push(e);
    }

    public void setValue(String value, boolean removeUnsafe) {
        if (removeUnsafe) {
            value = withoutUnsafe(value);
        }
        _elements.peek().setValue(value);
    }

    public void pop() {
        _elements.pop();
    }

    public XmlDoc.Element document() {
        return _doc;
    }
}
