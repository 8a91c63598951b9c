/*
 * Tests whether an XML element satisfies a name-and-value predicate, comparing the element's own
 * value when the name is "." or otherwise the elements that elementsByName returns for that name.
 * matches picks the candidate elements and matchesElement applies the comparator to each one. The
 * index argument is ignored, and evaluatesOrdinal reports false.
 */
package arc.xml.xpath;

import arc.xml.XmlDoc;

import java.util.Collection;

public class XPathElementExpr implements XPathExpr {
    private final String SELF_SELECTOR = ".";

    private String _name;
    private int _comparator;
    private Object _value;

    public XPathElementExpr(String name, int comparator, Object value) {
        _name = name;
        _comparator = comparator;
        _value = value;
    }

    public String name() {
        return _name;
    }

    public int comparator() {
        return _comparator;
    }

    public Object value() {
        return _value;
    }

    public String valueAsString() {
        if (_value == null) {
            return null;
        }

        return _value.toString();
    }

    @Override
    public boolean matches(XmlDoc.Element xe, int idx) {

        // "." compares the element's own value
        if (_name.equals(SELF_SELECTOR)) {
            return matchesElement(xe);
        }

        Collection<XmlDoc.Element> ses = xe.elementsByName(_name);
        if (ses == null) {
            return false;
        }

        // One matching element is enough, so under "not equal" a single differing element makes
        // the whole expression true.
        for (XmlDoc.Element se : ses) {
            if (matchesElement(se)) {
                return true;
            }
        }

        return false;
    }

    private boolean matchesElement(XmlDoc.Element se) {

        // An element with no value never matches, even under "not equal".
        if (se.value() == null) {
            return false;
        }

        // 1 = equal, 2 = not equal
        switch (_comparator) {
        case 1:
            return se.value().equals(_value.toString());
        case 2:
            return !se.value().equals(_value.toString());
        // Any other comparator code matches nothing.
        default:
            return false;
        }
    }

    @Override
    public boolean evaluatesOrdinal() {
        return false;
    }
}
