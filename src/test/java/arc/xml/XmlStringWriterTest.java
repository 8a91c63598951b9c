package arc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XmlStringWriterTest {

    @Test
    void documentEscapesValuesAndClosesOpenElements() throws Throwable {
        XmlStringWriter w = new XmlStringWriter("args");
        w.add("id", 12L);
        w.add("xpath", new String[] {"ename", "a<b", "skip", null}, "x & \"y\"\u0001");
        w.push("asset-service", new String[] {"name", "copy"});
        w.add("store", true);
        assertEquals("<args><id>12</id><xpath ename=\"a&lt;b\">x &amp; &quot;y&quot;</xpath>"
                + "<asset-service name=\"copy\"><store>true</store></asset-service></args>", w.document());
        w.pop();
        w.add("n", 1.5);
        assertEquals("<args><id>12</id><xpath ename=\"a&lt;b\">x &amp; &quot;y&quot;</xpath>"
                + "<asset-service name=\"copy\"><store>true</store></asset-service><n>1.5</n></args>", w.document());

        XmlStringWriter bare = new XmlStringWriter();
        bare.add("protocol", "p");
        bare.add("read-timeout", 5);
        assertEquals("<protocol>p</protocol><read-timeout>5</read-timeout>", bare.document());
        assertEquals("&lt;a href=&#39;x&#39;&gt;", XmlStringWriter.safeValue("<a href='x'>"));
    }
}
