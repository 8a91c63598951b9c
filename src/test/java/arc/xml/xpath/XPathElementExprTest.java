/*
 * Checks XPathElementExpr.matches against a parsed element that has two "name" children, an empty
 * "other" child, and a lone element with its own value. The expression takes a child name or ".",
 * a numeric code and a value.
 */
package arc.xml.xpath;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import arc.xml.XmlDoc;

class XPathElementExprTest {

    @Test
    void childAndSelfPredicates() throws Throwable {
        XmlDoc doc = new XmlDoc();
        doc.parse("<e><name>v</name><name>w</name><other/></e>");
        XmlDoc.Element e = doc.root();
        // "w" matches although it is the second "name" child, so any child of that name can
        // satisfy the test.
        assertTrue(new XPathElementExpr("name", 1, "w").matches(e, 0));
        assertFalse(new XPathElementExpr("name", 1, "x").matches(e, 0));
        assertTrue(new XPathElementExpr("name", 2, "v").matches(e, 0));
        // A child with no value, and a name with no child at all, never match here, whatever the
        // code.
        assertFalse(new XPathElementExpr("other", 2, "v").matches(e, 0));
        assertFalse(new XPathElementExpr("missing", 1, "v").matches(e, 0));

        XmlDoc.Element x = new XmlDoc.Element("e", "x");
        assertTrue(new XPathElementExpr(".", 1, "x").matches(x, 0));
        assertFalse(new XPathElementExpr(".", 2, "x").matches(x, 0));
        assertTrue(new XPathElementExpr(".", 2, "y").matches(x, 0));
        // A number is compared with the element's text: 5 matches the value "5".
        assertTrue(new XPathElementExpr(".", 1, 5).matches(new XmlDoc.Element("e", "5"), 0));
    }
}
