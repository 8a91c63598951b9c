/*
 * parse feeds the text to a SAX parser whose handler builds Element objects, attaching each new
 * one to the innermost element still open and collecting its text in a builder of its own; the
 * finished root is kept for root(). Every path look-up goes through elements(path), which walks
 * the children level by level. value(path) splits off a final '@' step first, and the typed
 * getters parse value(path)'s result.
 */
package arc.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import arc.utils.Transformer;

/**
 * A parsed XML document: a tree of elements with path look-ups. Paths are steps separated by '/',
 * each an element name, with an optional final '@attribute' step, e.g. "a/b", "@id", "a/@id".
 */
public class XmlDoc {

    /**
     * Read only when each element closes, so it must be set before parse() to take effect.
     */
    private boolean _ignoreWhiteSpace;
    private Element _root;

    public XmlDoc() {
    }

    /**
     * When set, leading and trailing white space is trimmed from element text.
     */
    public void setIgnoreWhiteSpace(boolean ignore) {
        _ignoreWhiteSpace = ignore;
    }

    /**
     * Replaces any earlier root, and SAX or parser setup errors propagate. The two stacks grow and
     * shrink together, holding one Element and one text builder per open element.
     */
    public Element parse(String xml) throws Throwable {
        final Stack<Element> stack = new Stack<Element>();
        final Stack<StringBuilder> text = new Stack<StringBuilder>();
        // A one-slot array, because the anonymous handler can capture only effectively final
        // locals yet must record the root.
        final Element[] root = new Element[1];
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                Element e = new Element(qName);
                for (int i = 0; i < attrs.getLength(); i++) {
                    e.setAttribute(attrs.getQName(i), attrs.getValue(i));
                }
                // Only the first element opens on an empty stack; every later one becomes a child
                // of the innermost open element.
                if (stack.isEmpty()) {
                    root[0] = e;
                } else {
                    stack.peek().add(e);
                }
                stack.push(e);
                text.push(new StringBuilder());
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // SAX may deliver one run of text in several calls, and text on both sides of a
                // child lands in the same builder, so "<a>x<b/>y</a>" gives a the value "xy".
                text.peek().append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                String v = text.pop().toString();
                // White space only text is layout, not a value.
                if (_ignoreWhiteSpace || v.trim().isEmpty()) {
                    v = v.trim();
                }
                // Without setIgnoreWhiteSpace, " x " keeps its spaces, while whitespace-only text
                // such as line breaks between children trims to empty. Empty text is stored as
                // null, so a childless element writes as self-closing.
                stack.pop().setValue(v.isEmpty() ? null : v);
            }
        });
        _root = root[0];
        return _root;
    }

    public Element root() {
        return _root;
    }

    public static class Element {

        private String _name;
        private String _value;
        private Map<String, String> _attrs;
        private List<Element> _elements;

        public Element(String name) {
            this(name, null);
        }

        public Element(String name, String value) {
            _name = name;
            _value = value;
        }

        public String name() {
            return _name;
        }

        /**
         * The element's own text, or null.
         */
        public String value() {
            return _value;
        }

        public void setValue(String value) {
            _value = value;
        }

        public void setAttribute(String name, String value) {
            if (_attrs == null) {
                _attrs = new LinkedHashMap<String, String>();
            }
            // A repeated name overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            _attrs.put(name, value);
        }

        public void add(Element e) {
            if (_elements == null) {
                _elements = new ArrayList<Element>();
            }
            _elements.add(e);
        }

        /**
         * Removes the text and the child elements.
         */
        public void clear() {
            _value = null;
            _elements = null;
        }

        /**
         * The child elements (an empty list when there are none).
         */
        public List<Element> elements() {
            // The returned list is the element's own, so changes to it change the children; the
            // shared empty list for the no-children case is immutable.
            return _elements == null ? Collections.<Element>emptyList() : _elements;
        }

        public Element elementAt(int i) {
            // Throws when the element has no children, since _elements is then null, or when i is
            // out of range.
            return _elements.get(i);
        }

        /**
         * The children with the given name, or null when there are none.
         */
        public List<Element> elementsByName(String name) {
            List<Element> es = new ArrayList<Element>();
            for (Element e : elements()) {
                if (e._name.equals(name)) {
                    es.add(e);
                }
            }
            return es.isEmpty() ? null : es;
        }

        /**
         * Every element the path reaches, in document order, or null when there are none.
         */
        public List<Element> elements(String path) {
            // Starts from this element, so an empty path, or one made only of '/' and '.' steps,
            // returns this element alone.
            List<Element> es = new ArrayList<Element>();
            es.add(this);
            for (String step : path.split("/")) {
                if (step.isEmpty() || step.equals(".")) {
                    continue;
                }
                List<Element> next = new ArrayList<Element>();
                for (Element e : es) {
                    // For "a/b", step a collects every a child, then step b collects the b
                    // children of each of those in turn. A step with no matches empties the list,
                    // which ends as null. A step containing '@' is treated as an element name
                    // here.
                    List<Element> ses = e.elementsByName(step);
                    if (ses != null) {
                        next.addAll(ses);
                    }
                }
                es = next;
            }
            return es.isEmpty() ? null : es;
        }

        /**
         * Returns null rather than an empty list when the path reaches nothing; an exception from
         * the transformer stops the loop and propagates.
         */
        public <T> List<T> elements(String path, Transformer<Element, T> t) throws Throwable {
            List<Element> es = elements(path);
            if (es == null) {
                return null;
            }
            List<T> ts = new ArrayList<T>(es.size());
            for (Element e : es) {
                ts.add(t.transform(e));
            }
            return ts;
        }

        public Element element(String path) {
            List<Element> es = elements(path);
            return es == null ? null : es.get(0);
        }

        /**
         * The text of the first element, or the attribute, that the path reaches; null when absent.
         */
        public String value(String path) {
            // Only the text after the last '@' is the attribute name. For "a/@id", idx is 2,
            // element("a/") finds a because the empty step is skipped, and id is looked up on it.
            int idx = path.lastIndexOf('@');
            if (idx == -1) {
                Element e = element(path);
                return e == null ? null : e._value;
            }
            Element e = idx == 0 ? this : element(path.substring(0, idx));
            return e == null || e._attrs == null ? null : e._attrs.get(path.substring(idx + 1));
        }

        public String stringValue(String path) {
            return value(path);
        }

        public String stringValue(String path, String dflt) {
            String v = value(path);
            return v == null ? dflt : v;
        }

        public boolean booleanValue(String path) {
            return booleanValue(path, false);
        }

        public boolean booleanValue(String path, boolean dflt) {
            String v = value(path);
            // Only "true", in any case and after trimming, gives true; any other present text
            // gives false, not dflt.
            return v == null ? dflt : Boolean.parseBoolean(v.trim());
        }

        /**
         * Has no default: an absent value throws NullPointerException at trim(), and non-numeric
         * text throws NumberFormatException.
         */
        public int intValue(String path) {
            return Integer.parseInt(value(path).trim());
        }

        public Long longValue(String path, Long dflt) {
            String v = value(path);
            // Text that is not a long throws NumberFormatException rather than returning dflt.
            return v == null ? dflt : Long.valueOf(v.trim());
        }

        /**
         * The element as XML text, with its attributes, text and children.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }

        /**
         * Attribute values and text are escaped through safeValue, while names are written as they
         * are. Text is written before all the children, so "xy" around a child comes out ahead of
         * it.
         */
        private void write(StringBuilder sb) {
            sb.append('<').append(_name);
            if (_attrs != null) {
                for (Map.Entry<String, String> a : _attrs.entrySet()) {
                    sb.append(' ').append(a.getKey()).append("=\"").append(XmlStringWriter.safeValue(a.getValue())).append('"');
                }
            }
            // A child list emptied through elements() is not null, so that element writes as an
            // open and close tag pair instead.
            if (_value == null && _elements == null) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            if (_value != null) {
                sb.append(XmlStringWriter.safeValue(_value));
            }
            for (Element e : elements()) {
                e.write(sb);
            }
            sb.append("</").append(_name).append('>');
        }
    }
}
