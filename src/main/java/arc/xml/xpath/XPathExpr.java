package arc.xml.xpath;

import arc.xml.XmlDoc;

/**
 * One test of an xpath step, applied to an element at a position among its siblings.
 */
public interface XPathExpr {

    boolean matches(XmlDoc.Element xe, int idx);

    /**
     * Whether the test depends on the element's position.
     */
    boolean evaluatesOrdinal();
}
