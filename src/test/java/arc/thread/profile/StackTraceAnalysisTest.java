/*
 * Builds a stack-trace analysis from two samples with different outermost frames and checks its
 * XML report. Each outermost frame heads its own stack element, with the inner frame nested under
 * it, and each carries its share of the samples as a percentage.
 */
package arc.thread.profile;

import static org.junit.jupiter.api.Assertions.*;

import arc.xml.XmlStringWriter;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StackTraceAnalysisTest {

    static StackTraceElement at(String method, int line) {
        return new StackTraceElement("p.C", method, "C.java", line);
    }

    @Test
    void reportOfTwoSamples() throws Throwable {
        // innermost frame first; two different entry points
        ThreadProfileSample s1 = new ThreadProfileSample(new StackTraceElement[] { at("work", 10), at("run", 1) });
        ThreadProfileSample s2 = new ThreadProfileSample(new StackTraceElement[] { at("idle", 20), at("main", 2) });
        StackTraceAnalysis sta = StackTraceAnalysis.create(Arrays.asList(s1, s2));

        XmlStringWriter w = new XmlStringWriter("profile");
        sta.describe(w, 2, 10, 0, null);
        // Whitespace around tags is stripped so the expected fragment does not depend on
        // indentation. The outermost frames show whole percentages ("50%"), while the nested frame
        // shows two decimals ("50.00%").
        String xml = w.document().replaceAll("\\s+<", "<").replaceAll(">\\s+", ">");
        assertTrue(xml.contains("<stack><at pct=\"50%\">p.C.run:1<at pct=\"50.00%\">p.C.work:10</at></at></stack>"
                + "<stack><at pct=\"50%\">p.C.main:2"), xml);
    }
}
