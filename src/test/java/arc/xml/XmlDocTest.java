package arc.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class XmlDocTest {

    /**
     * The rules the jobs' requests and replies rest on: escaping, null attributes and values left
     * out, missing paths.
     */
    @Test
    void writtenThenParsed() throws Throwable {
        XmlStringWriter w = new XmlStringWriter("r");
        w.add("v", new String[] { "a", "\"&", "s", null }, "<&\u0001");
        w.add("e", null, null);
        XmlDoc.Element r = new XmlDoc().parse(w.document());
        assertEquals("<r><v a=\"&quot;&amp;\">&lt;&amp;</v><e/></r>", r.toString());
        assertEquals("d", r.stringValue("c", "d"));
        assertFalse(r.booleanValue("c"));
        assertTrue(r.booleanValue("c", true));
        assertNull(r.elements("c", XmlDoc.Element::name));
    }

    @Test
    void documentTranslationLookUp() {
        DocumentTranslation.ElementTranslation b = new DocumentTranslation.ElementTranslation("a/b", null, "i", "B", "Bs");
        DocumentTranslation dt = new DocumentTranslation("en", "desc", "type", List.of(b));
        assertEquals(b, dt.translation("a/b"));
        assertNull(dt.translation("c"));
        assertNull(new DocumentTranslation("en", "desc", "type", List.of()).translation("a"));
    }
}
