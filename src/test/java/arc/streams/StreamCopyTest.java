/*
 * Tests StreamCopy and StreamUtil: copies into a file with forcing to storage and instrumentation,
 * file to file with a checksum, timings reported through an activity monitor, double-buffered
 * copies above a size threshold with pooled buffers, copying to the end, a source that is too
 * short, and an abort. The StreamUtil helpers skipFully, seekToOrSkip, length and offsetOf are
 * checked on small inputs.
 */
package arc.streams;

import static org.junit.jupiter.api.Assertions.*;

import arc.io.IoInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamCopyTest {

	/**
	 * Fixed filler: i * 31 repeats every 256 bytes, and adding i >> 8 shifts each following block
	 * of 256, so data out of place shows as a mismatch.
	 */
	static byte[] data(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 31 + (i >> 8));
		}
		return b;
	}

	/**
	 * Counts calls, so the test can see that one force happened and was ended.
	 */
	static class Instrumentation implements IoInstrumentation {
		int begins;
		int ends;

		public void beginForceToStorage() {
			begins++;
		}

		public void endForceToStorage(long nanos) {
			ends++;
		}
	}

	@Test
	void copyToFileWithForcing(@TempDir Path dir) throws Exception {
		byte[] d = data(300000);
		File f = dir.resolve("out").toFile();
		StreamCopy.copy(new SizedInputStream(new ByteArrayInputStream(d), d.length), f, d.length,
				StreamCopy.ForceToStorage.META_AND_DATA, 4096L);
		assertArrayEquals(d, Files.readAllBytes(f.toPath()));

		// The instrumented form hands its IoInstrumentation on to the force.
		Instrumentation ioi = new Instrumentation();
		// The null is cast to pick the overload that takes hints; forcing once gives one begin and
		// one end.
		assertEquals(d.length, StreamCopy.copy(new ByteArrayInputStream(d), f, (IoPerformanceHints) null,
				StreamCopy.ForceToStorage.DATA, ioi));
		assertArrayEquals(d, Files.readAllBytes(f.toPath()));
		assertEquals(1, ioi.begins);
		assertEquals(1, ioi.ends);
	}

	@Test
	void fileToFileWithChecksumAndTimings(@TempDir Path dir) throws Exception {
		byte[] d = data(200000);
		File src = Files.write(dir.resolve("src"), d).toFile();
		File dst = dir.resolve("dst").toFile();
		CRC32 csum = new CRC32();
		// The checksum is fed the copied bytes, so it must equal a CRC32 over the whole array.
		StreamCopy.copy(src, dst, csum, true, null);
		assertArrayEquals(d, Files.readAllBytes(dst.toPath()));
		CRC32 expected = new CRC32();
		expected.update(d);
		assertEquals(expected.getValue(), csum.getValue());

		// Reads through a LongInputStream are timed, so every copy reports a read time.
		List<long[]> copied = new ArrayList<>();
		// Records bytes and read time for each copied report.
		StreamCopy.ActivityMonitor pm = new StreamCopy.ActivityMonitor() {
			public void openedSource(long nanos) {
			}

			public void openedDestination(long nanos) {
			}

			public void copied(long bytesCopied, long readNanos, long writeNanos) {
				copied.add(new long[] { bytesCopied, readNanos });
			}

			public void synced(long dataSynced, long nanos) {
			}
		};
		// A stream of unknown length is copied to its end.
		StreamCopy.copy(new UnsizedInputStream(new ByteArrayInputStream(d)), dst, null, false, null, pm);
		assertArrayEquals(d, Files.readAllBytes(dst.toPath()));
		assertFalse(copied.isEmpty());
		// Every reported read time is above zero.
		assertTrue(copied.stream().allMatch(c -> c[1] > 0));
	}

	@Test
	void doubleBufferedCopyAboveThreshold() throws Exception {
		byte[] d = data(5 * 1024 * 1024 + 17);
		// Threshold 1024 sends both copies down the double-buffered path; the finally sets it back
		// to -1 so other tests are unaffected.
		StreamCopy.setDoubleBufferedThreshold(1024);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertEquals(d.length, StreamCopy.copy(new ByteArrayInputStream(d), out, (long) d.length));
			assertArrayEquals(d, out.toByteArray());

			// Another copy that takes buffers from the pool while the last write is under way
			// must not get the buffer being written.
			byte[] e = data(2500);
			// On a short write (the last chunk of 2500 bytes), sleeps 200 ms and meanwhile takes
			// 64 pooled buffers of the same size, zeroes them and returns them; had the buffer
			// under write been handed out, it would be zeroed before super.write copied it.
			ByteArrayOutputStream slow = new ByteArrayOutputStream() {
				public synchronized void write(byte[] b, int off, int len) {
					try {
						Thread.sleep(len < b.length ? 200 : 0);
					} catch (InterruptedException ie) {
					}
					byte[][] taken = new byte[len < b.length ? 64 : 0][];
					for (int i = 0; i < taken.length; i++) {
						taken[i] = StreamCopy.allocate(b.length);
						java.util.Arrays.fill(taken[i], (byte) 0);
					}
					for (byte[] t : taken) {
						StreamCopy.deallocate(t);
					}
					super.write(b, off, len);
				}
			};
			// Equal output shows the buffer being written was never handed out.
			assertEquals(e.length, StreamCopy.copy(new ByteArrayInputStream(e), slow, (long) e.length));
			assertArrayEquals(e, slow.toByteArray());
		} finally {
			StreamCopy.setDoubleBufferedThreshold(-1);
		}
	}

	@Test
	void copyUntilEndAndShortSource() throws Exception {
		byte[] d = data(10000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(d.length, StreamCopy.copy(new ByteArrayInputStream(d), out));
		assertArrayEquals(d, out.toByteArray());
		// 20000 bytes are asked for but only 10000 exist, so the copy ends in EOFException.
		assertThrows(java.io.EOFException.class,
				() -> StreamCopy.copy(new ByteArrayInputStream(d), new ByteArrayOutputStream(), 20000L));
		// An abort stops a copy of unknown length too.
		assertThrows(arc.exception.AbortedException.class,
				() -> StreamCopy.copy(new ByteArrayInputStream(data(100000)), new ByteArrayOutputStream(),
						new StreamCopy.AbortCheck() {
							// Checked after each 4096 bytes; the first check already reports an
							// abort, well before the 100,000 bytes are copied.
							public long bytesToCopyBeforeChecking() {
								return 4096;
							}

							public boolean hasBeenAborted() {
								return true;
							}
						}));
	}

	@Test
	void streamUtilHelpers() throws Exception {
		// skip() that never moves: skipFully falls back to reading
		InputStream noSkip = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }) {
			// skip never moves, so skipFully must read instead; after skipping 2, three bytes 3,
			// 4, 5 remain, and skipping 1 more at the end throws.
			public synchronized long skip(long n) {
				return 0;
			}
		};
		StreamUtil.skipFully(noSkip, 2);
		byte[] b = new byte[3];
		StreamUtil.readFully(noSkip, b);
		assertArrayEquals(new byte[] { 3, 4, 5 }, b);
		assertThrows(java.io.EOFException.class, () -> StreamUtil.skipFully(noSkip, 1));

		LongInputStream s = new StringInputStream("0123456789");
		// Returns the position reached: 6, then read gives '6'; moving back to 3 works as well,
		// which skipping alone could not do.
		assertEquals(6, StreamUtil.seekToOrSkip(s, 6));
		assertEquals('6', s.read());
		assertEquals(3, StreamUtil.seekToOrSkip(s, 3));
		assertEquals('3', s.read());
	}

	@Test
	void lengthOfStreamOfUnknownLength() throws Exception {
		UnsizedInputStream u = new UnsizedInputStream(new ByteArrayInputStream(data(12345)));
		// Reading one byte first does not change the result: the total, 12345, is returned, not
		// the 12344 left.
		u.read();
		assertEquals(12345, StreamUtil.length(u));
		// position() is unknown too: the count starts at zero.
		assertEquals(10000, StreamUtil.length(new ProgressMonitoredInputStream((done, total) -> {
		}, new UnsizedInputStream(new ByteArrayInputStream(data(10000))), true)));
	}

	@Test
	void offsetOfAfterPartialMatch() throws Exception {
		// [3,4] starts at 2; in 1,1,2 the match of [1,2] fails at the second byte and must restart
		// from the next, giving 1; likewise [1,1,2] in 1,1,1,2 gives 1; no match gives -1.
		assertEquals(2, StreamUtil.offsetOf(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }), new byte[] { 3, 4 }, 100));
		assertEquals(1, StreamUtil.offsetOf(new ByteArrayInputStream(new byte[] { 1, 1, 2 }), new byte[] { 1, 2 }, 100));
		assertEquals(1, StreamUtil.offsetOf(new ByteArrayInputStream(new byte[] { 1, 1, 1, 2 }), new byte[] { 1, 1, 2 }, 100));
		assertEquals(-1, StreamUtil.offsetOf(new ByteArrayInputStream(new byte[] { 1, 2, 1 }), new byte[] { 2, 2 }, 100));
	}
}
