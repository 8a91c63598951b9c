/*
 * Drives CSVUTF8Writer and CSVUTF8TripleWriter through push, add and pop calls and compares the
 * CSV text they produce. Each push and pop of "row" makes one line. Unless headings are set, the
 * header comes from the names added in the first row. Values containing the separator, a quote, a
 * newline or a leading space are quoted, with inner quotes doubled. The later tests check how
 * mark, resetToMark and clear throw away rows and the pending header.
 */
package arc.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CSVUTF8WriterTest {

    @Test
    void headerFromFirstRowAndQuoting() throws Throwable {
        XmlMemoryOutput out = new XmlMemoryOutput();
        CSVUTF8Writer w = new CSVUTF8Writer(out);
        w.push("row");
        w.add("a", null, "1");
        w.add("b", null, "x,y");
        w.add("c", null, (String) null);
        w.pop();
        // Attributes on the row element add no field. This row has only a and b, so its line has
        // two fields although the header has three.
        w.push("row", new String[] { "id", "7" });
        w.add("a", null, "say \"hi\"");
        w.add("b", null, "two\nlines");
        w.pop();
        w.push("row");
        // A leading space forces quoting, while the empty string is written bare, giving the line
        // " padded", with a trailing comma.
        w.add("a", null, " padded");
        w.add("b", null, "");
        w.pop();
        assertEquals("a,b,c\n1,\"x,y\",\n\"say \"\"hi\"\"\",\"two\nlines\"\n\" padded\",\n", out.toString());
        // stream() yields the same bytes as the memory output.
        assertEquals(out.toString(), new String(w.stream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void colHeadingsAndMultiValueCells() throws Throwable {
        XmlMemoryOutput out = new XmlMemoryOutput();
        // The second argument joins values added between beginMultiAdd and endMultiAdd, so p and q
        // share one cell as "p;q". Columns are still split by a comma.
        CSVUTF8Writer w = new CSVUTF8Writer(out, ";");
        // Set headings replace the element names in the header line, so "n" and "t" never appear.
        w.setColHeadings(new String[] { "name", "tags" });
        w.push("row");
        w.add("n", null, "x");
        w.beginMultiAdd();
        w.add("t", null, "p");
        w.add("t", null, "q");
        w.endMultiAdd();
        w.pop();
        assertEquals("name,tags\nx,p;q\n", out.toString());
    }

    @Test
    void resetToMarkAndClearStartTheRowAfresh() throws Throwable {
        XmlMemoryOutput out = new XmlMemoryOutput();
        // With false as the third argument, no header line is written, as the expected "1,2\n3\n"
        // shows.
        CSVUTF8Writer w = new CSVUTF8Writer(out, "|", false);
        w.push("row");
        w.add("a", null, "1");
        w.add("b", null, "2");
        w.pop();
        w.mark();
        w.push("row");
        w.add("a", null, "9");
        // Only the unfinished row begun after mark is dropped. The completed row "1,2" stays, and
        // the next row follows it.
        w.resetToMark();
        w.push("row");
        w.add("a", null, "3");
        w.pop();
        assertEquals("1,2\n3\n", out.toString());

        w.push("row");
        w.add("a", null, "4");
        // clear discards completed rows as well, so the output holds only the row written after
        // it.
        w.clear();
        w.push("row");
        w.add("a", null, "5");
        w.pop();
        assertEquals("5\n", out.toString());
    }

    @Test
    void resetToMarkAndClearRestoreThePendingHeader() throws Throwable {
        XmlMemoryOutput out = new XmlMemoryOutput();
        CSVUTF8Writer w = new CSVUTF8Writer(out);
        w.push("row");
        w.mark();
        w.add("a", null, "1");
        // The mark was taken inside the row before any value, so resetting removes "a" from both
        // the row and the pending header. The header then comes from the row as finally popped:
        // "b".
        w.resetToMark();
        w.add("b", null, "2");
        w.pop();
        assertEquals("b\n2\n", out.toString());
        // After clear, the header is written again, taken from the next row's names ("c").
        w.clear();
        w.push("row");
        w.add("c", null, "3");
        w.pop();
        assertEquals("c\n3\n", out.toString());
    }

    @Test
    void tripleWriterRows() throws Throwable {
        XmlMemoryOutput out = new XmlMemoryOutput();
        // The triple writer writes one line per value: the object set by setObject, the path to
        // the value, and the value. The header is the given id column name followed by
        // xpath,value.
        CSVUTF8TripleWriter w = new CSVUTF8TripleWriter(out, "id");
        w.setObject(42);
        // The attributes of this outermost element do not appear in the path. Nested elements'
        // attributes become predicates such as [k='it\'s'], with the single quote escaped by a
        // backslash.
        w.push("doc", new String[] { "ignored", "r" });
        w.push("a", new String[] { "k", "it's" });
        w.add("b", null, "1");
        w.add("c", new String[] { "n", "m" }, "x,y");
        w.pop();
        w.pop();
        assertEquals("id,xpath,value\n42,doc/a[k='it\\'s']/b,1\n42,doc/a[k='it\\'s']/c[n='m'],\"x,y\"\n", out.toString());

        w.clear();
        w.setObject("4,2");
        w.push("doc");
        w.push("a", new String[] { "k", "p,q" });
        w.add("b", null, "1");
        // A line is written on each add, with no pop needed. The object "4,2" and the path
        // containing "p,q" are quoted because of their commas.
        assertEquals("id,xpath,value\n\"4,2\",\"doc/a[k='p,q']/b\",1\n", out.toString());
    }
}
