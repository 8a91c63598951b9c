/*
 * Extracts an XML element and a path string from a NamedFunction's first two arguments, accepting
 * them in either order. When only a path is given, the element comes from the current
 * XElementContext. A String in the element position is parsed as XML and its root element is used.
 */
package arc.function.functions.utils;

import arc.function.MissingElementContextException;
import arc.function.NamedFunction;
import arc.function.XElementContext;
import arc.xml.XmlDoc;

public class XmlUtil {
    public static class ElementAndPath {
        private XmlDoc.Element _xe;
        private String _path;

        public ElementAndPath(XmlDoc.Element xe, String path) {
            _xe = xe;
            _path = path;
        }

        public XmlDoc.Element element() {
            return _xe;
        }

        public String path() {
            return _path;
        }
    }

    /**
     * Returns null when the path, or an explicitly passed element, is absent or null, so callers
     * must handle null.
     */
    public static ElementAndPath elementAndPath(NamedFunction f) throws Throwable {
        Object a1 = f.argument(0);
        Object xe = null;
        String xpath = null;
        if (a1 instanceof XmlDoc.Element) {
            xe = a1;
            if (f.numberOfArgs() < 2) return null;
            Object a2 = f.argument(1);
            if (a2 == null) return null;
            xpath = a2.toString();
        } else {
            if (a1 == null) return null;
            xpath = a1.toString();
            if (f.numberOfArgs() > 1) {
                xe = f.argument(1);
                if (xe == null) return null;
            } else {
                XElementContext ec = XElementContext.context();
                // With a single path argument and no context element, this throws
                // MissingElementContextException instead of returning null.
                if (ec == null || ec.element() == null) throw new MissingElementContextException();
                xe = ec.element();
            }
        }
        return new ElementAndPath(element(xe), xpath);
    }

    public static XmlDoc.Element element(Object o) throws Throwable {
        if (o instanceof XmlDoc.Element) return (XmlDoc.Element) o;
        // A String is parsed as a whole XML document, so an element argument of "<r><a/></r>"
        // resolves to the root element r.
        if (o instanceof String) {
            XmlDoc doc = new XmlDoc();
            doc.parse((String) o);
            return doc.root();
        }
        throw new AssertionError("Cannot cast to XML element: " + o);
    }
}
