/*
 * Tests the I/O benchmark four ways, and each way feeds it differently. The command-line entry
 * point runs in-process with standard output captured. Bad arguments run in a child JVM so the
 * exit status can be read. generate() runs against a temporary folder, and its XML description is
 * parsed back. statistics() runs against an in-memory IoSystem whose second endpoint fails on
 * write. Tests that use the folder check afterwards that it is empty, so each run must delete what
 * it writes.
 */
package arc.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.xml.XmlStringWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class IoPerformanceTest {

    /**
     * JUnit makes a fresh temporary folder for each test and removes it afterwards, so the
     * empty-listing checks start from nothing.
     */
    @TempDir
    File dir;

    /**
     * Runs IoPerformance.main in-process and returns all it printed; System.out is global, so this
     * must not overlap with other code that prints.
     */
    private String io(String... args) {
        // Kept so the finally block restores the original stream even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Auto-flushing UTF-8 stream, so toString below decodes exactly the bytes main printed.
        System.setOut(new PrintStream(bout, true, StandardCharsets.UTF_8));
        try {
            IoPerformance.main(args);
        } finally {
            System.setOut(out);
        }
        return bout.toString(StandardCharsets.UTF_8);
    }

    @Test
    void ioCommandWritesSyncsAndDeletesTheFile() {
        // The expected total of 5120 bytes for 10 blocks means each block defaults to 512 bytes.
        String s = io("-nb-blocks=10", "-nb-blocks-before-sync=4", "-fdatasync", dir.getPath());
        assertTrue(s.contains("Writes:\n  Total:       10\n  Total Size:  bytes=5120 [5.00 KB]"), s);
        // Syncs after blocks 4, 8 and the leftover 10.
        assertTrue(s.contains("Syncs:\n  Total:       3 [issued=3]\n  Total Size:  bytes=5120"), s);
        assertTrue(s.contains("Overall:\n  Total:       3 syncs [of 4 block(s)]"), s);
        // The command must delete the file it wrote.
        assertEquals(0, dir.list().length);

        // In the background the two periodic syncs are counted, and sync() issues one more.
        s = io("-nb-blocks=10", "-nb-blocks-before-sync=4", "-async-sync", "-fsync", dir.getPath());
        // Only the two periodic syncs are counted: 2 syncs × 4 blocks × 512 bytes = 4096 bytes.
        assertTrue(s.contains("Syncs:\n  Total:       2 [issued=3]\n  Total Size:  bytes=4096"), s);

        s = io("-nb-blocks=3", "-block-size=100", dir.getPath());
        // Without a sync option there is no Syncs section, and the overall total is given in
        // blocks; 3 × 100 = 300 bytes.
        assertTrue(s.contains("bytes=300 ") && !s.contains("Syncs:") && s.contains("Overall:\n  Total:       3 blocks"), s);
        assertEquals(0, dir.list().length);
    }

    @Test
    void badArgumentsPrintTheErrorAndUsageWithStatus1() throws Throwable {
        String d = dir.getPath();
        // Each case lists the arguments, then one text the output must contain; that last element
        // is not passed. The last case omits the destination.
        String[][] cases = { { "-block-size=0", d, "-block-size" }, { "-nb-blocks=x", d, "'x'" }, { "-bogus", d, "-bogus" },
                { "-fsync", "Missing argument: dst" } };
        for (String[] c : cases) {
            // A child JVM on this JVM's own java and class path, so the exit status of main's
            // error path can be checked.
            List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), IoPerformance.class.getName()));
            cmd.addAll(Arrays.asList(c).subList(0, c.length - 1));
            // Errors are merged into standard output, and all of it is read before waitFor so the
            // child cannot block on a full pipe.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(1, p.waitFor(), out);
            assertTrue(out.contains(c[c.length - 1]) && out.contains("Usage: io [options] dst"), out);
        }
        // Rejected arguments must leave nothing behind.
        assertEquals(0, dir.list().length);
    }

    @Test
    void generateProfilesSequentialInterleavedAndConcurrent() throws Throwable {
        // 64 KB in 4 KB blocks; the checks below show three concurrent profiles with 1, 2 and 3
        // writers, each reading back all 64 KB.
        IoPerformanceStatistics ps = IoPerformance.generate(dir, 64 * 1024, 4096, 1, 3, true);
        assertEquals(64 * 1024, ps.totalBytesWritten());
        assertEquals(64 * 1024, ps.totalBytesRead());
        assertEquals(3, ps.all().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, ps.all().get(i).nbConcurrentWriters());
            assertEquals(64 * 1024, ps.all().get(i).totalBytesRead());
        }
        assertEquals(0, dir.list().length);

        XmlStringWriter w = new XmlStringWriter("io");
        ps.describe(w);
        // Parsed with the JDK's DOM parser so the checks go by elements, not text layout.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(w.document()))).getDocumentElement();
        assertEquals("65536", root.getElementsByTagName("total").item(0).getTextContent());
        assertEquals(3, ((Element) root.getElementsByTagName("all").item(0)).getElementsByTagName("concurrent").getLength());
        assertEquals(1, root.getElementsByTagName("maximum").getLength());

        // A folder that does not exist must make generate fail.
        assertThrows(Exception.class, () -> IoPerformance.generate(new File(dir, "missing"), 1024, 512, 1, 1, false));
    }

    @Test
    void rateUnitsAgreeWithTheirValues() throws Throwable {
        // 8 MB in 1 ms is 7.81 GB/s; dividing by the seconds again would say TB/s.
        IoPerformanceStatistics ps = new IoPerformanceStatistics(1);
        // 8388608 bytes in 1 ms is 8388608000 bytes/s, and 8388608000 / 1073741824 = 7.8125, shown
        // as 7.81 GB/s.
        ps.setWriteStatistics(8388608, 4096, 1, 1);
        IoConcurrentPerformanceStatistics cs = new IoConcurrentPerformanceStatistics();
        // The last argument appears as the nb attribute of the write element.
        cs.setWritePerformance(8388608, 1, 2);
        cs.setReadPerformance(8388608, 1, 2);
        ps.add(cs);
        XmlStringWriter w = new XmlStringWriter("io");
        ps.describe(w);
        String xml = w.document();
        assertTrue(xml.contains("<sequential><time>0.001</time><rate units=\"GB/s\">7.81</rate></sequential>"), xml);
        assertTrue(xml.contains("<write nb=\"2\" units=\"GB/s\">7.81</write>"), xml);
        assertTrue(!xml.contains("TB/s"), xml);
    }

    @Test
    void aFailingTaskFailsTheRunAndEveryEndpointIsDiscarded() {
        AtomicInteger created = new AtomicInteger();
        AtomicInteger discarded = new AtomicInteger();
        // Each call makes a new endpoint; only the second one created fails on write, and every
        // discard is counted.
        IoPerformance.IoSystem s = size -> {
            boolean fail = created.incrementAndGet() == 2;
            return new IoPerformance.EndPoint() {
                public void prepareToWrite(long offset, long size, boolean sync) {
                }

                public void write(long offset, long size) throws Throwable {
                    if (fail) throw new java.io.IOException("disk full");
                }

                public void prepareToRead(long offset, long size) {
                }

                public void read(long offset, long size) {
                }

                public void discard() {
                    discarded.incrementAndGet();
                }
            };
        };
        // Runs in another thread so a hang after the failure ends the test; it returns the thrown
        // exception, whose cause carries the task's message.
        Throwable t = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(Exception.class, () -> IoPerformance.statistics(s, 1000, 0, 3, 3, false)));
        assertTrue(t.getCause().getMessage().contains("disk full"), t.toString());
        // Discards may still be running after statistics returns, so the count is polled until all
        // three endpoints, the failing one included, are discarded.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (discarded.get() < 3) Thread.sleep(10);
        });
    }
}
