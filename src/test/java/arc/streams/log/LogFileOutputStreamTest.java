/*
 * Checks that LogFileOutputStream moves from its first file to its second once the first passes
 * its size limit, and that a rotate listener registered under the stream's name gets the rotated
 * file. The first test registers a listener that copies with gzip, writes past a 100-byte limit,
 * and checks both log files and the one compressed copy. The second test checks that a stream
 * built without a name still rotates, here with a 1-byte limit.
 */
package arc.streams.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileOutputStreamTest {

	@Test
	void rotationCopiesTheRotatedFile(@TempDir Path dir) throws Exception {
		File a = dir.resolve("log.a").toFile();
		File b = dir.resolve("log.b").toFile();
		File copies = dir.resolve("copies").toFile();
		String name = "test-rotation";
		// The listener is registered by name before the stream is built. The finally block clears
		// it, so a failing assertion does not leave it registered for later use of the same name.
		LogFileOutputStream.setLogFileRotateListener(name,
				new LogFileRotateCopyToAnotherLocation(copies, LogFileRotateCopyToAnotherLocation.COMPRESS_GZIP, 9));
		try {
			LogFileOutputStream os = new LogFileOutputStream(name, a, b, 100);
			// The two repeated lines come to more than 100 bytes, so this one write alone passes
			// the limit.
			byte[] first = "first line that is long enough to fill the first file................\n".repeat(2)
					.getBytes(StandardCharsets.UTF_8);
			os.write(first);
			os.flush();
			// The assertions below show that the oversized first write stays whole in log.a, and
			// this later write goes to log.b.
			os.write("second\n".getBytes(StandardCharsets.UTF_8));
			os.flush();
			os.close();

			assertArrayEquals(first, Files.readAllBytes(a.toPath()));
			assertEquals("second\n", Files.readString(b.toPath()));
			File[] cs = copies.listFiles();
			assertEquals(1, cs.length);
			// The copy's name starts with the rotated file's name and ends in .gz. Its unzipped
			// bytes must equal what was written to log.a.
			assertTrue(cs[0].getName().startsWith("log.a.") && cs[0].getName().endsWith(".gz"));
			try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(cs[0]))) {
				assertArrayEquals(first, in.readAllBytes());
			}
		} finally {
			LogFileOutputStream.setLogFileRotateListener(name, null);
		}
	}

	@Test
	void logWithoutNameRotates(@TempDir Path dir) throws Exception {
		File b = dir.resolve("log.b").toFile();
		LogFileOutputStream os = new LogFileOutputStream(dir.resolve("log.a").toFile(), b, 1);
		os.write('x');
		os.flush();
		os.close();
		assertTrue(b.exists());
	}
}
