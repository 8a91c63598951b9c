package arc.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlDocTest {

    private static XmlDoc.Element parse(String xml) throws Throwable {
        XmlDoc doc = new XmlDoc();
        doc.parse(xml);
        return doc.root();
    }

    @Test
    void parseAndReadPaths() throws Throwable {
        XmlDoc.Element r = parse("<r id=\"7\"><asset collection=\"true\"><n>5</n></asset>"
                + "<b><c>x</c></b><b><c>y</c><c>z</c></b><flag>true</flag></r>");
        assertEquals("7", r.value("@id"));
        assertEquals("x", r.value("b/c"));
        assertEquals("5", r.value("asset/n"));
        assertTrue(r.booleanValue("asset/@collection"));
        assertTrue(r.booleanValue("flag"));
        assertEquals(5, r.element("asset").intValue("n"));
        assertEquals(Long.valueOf(5), r.longValue("asset/n", null));
        assertEquals(Arrays.asList("x", "y", "z"), r.elements("b/c", XmlDoc.Element::value));
        assertEquals(2, r.elementsByName("b").size());
        assertEquals("5", r.elementAt(0).value("n"));
        assertEquals(4, r.elements().size());
        // Missing paths: null, or the default.
        assertNull(r.value("b/missing"));
        assertNull(r.value("asset/@missing"));
        assertNull(r.value("missing/@id"));
        assertNull(r.element("missing"));
        assertNull(r.elements("missing"));
        assertNull(r.elementsByName("missing"));
        assertEquals("d", r.stringValue("missing", "d"));
        assertEquals("x", r.stringValue("b/c", "d"));
        assertFalse(r.booleanValue("missing"));
        assertTrue(r.booleanValue("missing", true));
        assertNull(r.longValue("missing", null));
    }

    @Test
    void whiteSpace() throws Throwable {
        String xml = "<r>\n  <a> v </a>\n</r>";
        assertNull(parse(xml).value());
        assertEquals(" v ", parse(xml).value("a"));
        XmlDoc doc = new XmlDoc();
        doc.setIgnoreWhiteSpace(true);
        doc.parse(xml);
        assertEquals("v", doc.root().value("a"));
    }

    @Test
    void buildAndSerialiseEscaped() throws Throwable {
        XmlDoc.Element e = new XmlDoc.Element("login");
        e.add(new XmlDoc.Element("server", "a<b & \"c\">"));
        e.add(new XmlDoc.Element("empty"));
        XmlDocWriter w = new XmlDocWriter();
        w.add("x", new String[] { "k", "1\"2", "skipped", null }, "v");
        e.add(w.document().element("x"));
        String xml = e.toString();
        assertEquals("<login><server>a&lt;b &amp; &quot;c&quot;&gt;</server><empty/><x k=\"1&quot;2\">v</x></login>", xml);
        XmlDoc.Element back = parse(xml);
        assertEquals("a<b & \"c\">", back.value("server"));
        assertEquals("1\"2", back.value("x/@k"));
        e.clear();
        assertEquals("<login/>", e.toString());
    }

    @Test
    void docWriterDocumentHoldsWhatWasPushed() throws Throwable {
        XmlDocWriter dw = new XmlDocWriter();
        dw.push("error");
        dw.add("summary", "failed");
        dw.add("full-description", "it failed");
        dw.pop();
        XmlDoc.Element result = dw.document();
        assertEquals("failed", result.element("error").stringValue("summary"));
        assertEquals("it failed", result.value("error/full-description"));
    }

    @Test
    void documentTranslations() {
        DocumentTranslation.ElementTranslation a = new DocumentTranslation.ElementTranslation("a", "d", null, "A", "As");
        DocumentTranslation.ElementTranslation a2 = new DocumentTranslation.ElementTranslation("a", "d2", null, "A2", "A2s");
        DocumentTranslation.ElementTranslation b = new DocumentTranslation.ElementTranslation("a/b", null, "i", "B", "Bs");
        DocumentTranslation dt = new DocumentTranslation("en", "desc", "type", List.of(a, b, a2));
        assertEquals("A2", dt.translation("a").label());
        assertEquals(b, dt.translation("a/b"));
        assertNull(dt.translation("c"));
        assertEquals(2, dt.translations().size());
        DocumentTranslation none = new DocumentTranslation("en", "desc", "type", List.of());
        assertNull(none.translation("a"));
        assertNull(none.translations());
    }
}
