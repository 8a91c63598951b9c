/*
 * Writes a small archive through ArchiveTarOutput into memory and reads it back through
 * ArchiveTarInput and TarInputStream. The tests check names, directory flags, sizes and data for
 * plain and gzip output, the skipping of unread data, restart and reset on file, unsized and
 * cached inputs, short skip() results, truncated input, and an archive made by the system tar
 * command.
 */
package arc.archive.tar;

import static org.junit.jupiter.api.Assertions.*;

import arc.archive.ArchiveInput;
import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;
import arc.streams.UnsizedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTarTest {

  /**
   * 133 characters, more than the 100-byte name field of a classic tar header, so both writer and
   * reader must handle a long name.
   */
  static final String LONG = "top/" + "d".repeat(120) + "/file.bin";
  static final byte[] DATA = new byte[1000];
  static {
    for (int i = 0; i < DATA.length; i++) {
      // Each byte is i*7 truncated to a byte, so the content is not uniform and a misaligned read
      // shows up in the array comparison.
      DATA[i] = (byte) (i * 7);
    }
  }

  /**
   * Writes three entries in order: directory top/, the 1000-byte long-named file, and an empty
   * file. The tests read level 0 back as plain tar and any nonzero level as gzip.
   */
  static byte[] archive(int level) throws Throwable {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ArchiveTarOutput out = new ArchiveTarOutput(bos, level);
    out.begin(null, "top/", 0);
    out.end();
    out.begin(null, LONG, DATA.length);
    out.stream().write(DATA);
    out.end();
    out.begin(null, "top/empty.txt", 0);
    out.end();
    out.close();
    return bos.toByteArray();
  }

  static LongInputStream stream(byte[] b) throws IOException {
    return new SizedInputStream(new ByteArrayInputStream(b), b.length);
  }

  @Test
  void roundTripPlainAndGzip() throws Throwable {
    for (int level : new int[] { 0, -1 }) {
      byte[] tar = archive(level);
      ArchiveTarInput in = new ArchiveTarInput(stream(tar), level != 0);
      assertEquals(level == 0 ? "application/x-tar" : "application/x-gtar", in.mimeType());
      ArchiveInput.Entry e = in.next(false);
      assertEquals("top/", e.name());
      assertTrue(e.isDirectory());
      e = in.next(false);
      assertEquals(LONG, e.name());
      assertFalse(e.isDirectory());
      assertEquals(DATA.length, e.size());
      assertArrayEquals(DATA, e.stream().readAllBytes());
      e = in.next(false);
      assertEquals("top/empty.txt", e.name());
      assertEquals(0, e.stream().readAllBytes().length);
      // Calls past the end keep returning null, and position() stays at the three entries
      // returned.
      assertNull(in.next(false));
      assertNull(in.next(false));
      assertEquals(3, in.position());
      in.close();
    }
  }

  @Test
  void gzipLevelIsTheCompressionLevel() throws Throwable {
    // The same entries must come out larger at level 1 than at level 9, showing that the level
    // reaches the compressor.
    assertTrue(archive(1).length > archive(9).length);
  }

  @Test
  void unreadDataIsSkippedAndLoopRestarts(@TempDir Path dir) throws Throwable {
    File f = Files.write(dir.resolve("a.tar"), archive(0)).toFile();
    ArchiveTarInput in = new ArchiveTarInput(new LongFileInputStream(f));
    assertTrue(in.canReset());
    in.next(false);
    in.next(false); // data left unread
    // The third call still lands on the empty file, so the 1000 unread bytes were skipped.
    assertEquals("top/empty.txt", in.next(false).name());
    // With true, a call past the last entry starts again at the first, and position() counts from
    // 1.
    assertEquals("top/", in.next(true).name());
    assertEquals(1, in.position());
    assertTrue(in.reset());
    assertEquals("top/", in.next(false).name());
  }

  @Test
  void nonSeekableInputCannotResetUnlessCached() throws Throwable {
    byte[] tar = archive(0);
    ArchiveTarInput plain = new ArchiveTarInput(new UnsizedInputStream(new ByteArrayInputStream(tar)));
    assertFalse(plain.canReset());
    assertFalse(plain.reset());

    // The same kind of unsized stream, given the extra constructor argument, can reset even after
    // the long entry's data has been read.
    ArchiveTarInput cached = new ArchiveTarInput(new UnsizedInputStream(new ByteArrayInputStream(tar)), 2);
    assertTrue(cached.canReset());
    cached.next(false);
    assertArrayEquals(DATA, cached.next(false).stream().readAllBytes());
    assertTrue(cached.reset());
    assertEquals("top/", cached.next(false).name());
    cached.close();
  }

  @Test
  void shortSkipsDoNotMisalignTheNextHeader() throws Throwable {
    byte[] tar = archive(0);
    // skip() that moves at most 10 bytes at a time, as some streams do
    InputStream slow = new ByteArrayInputStream(tar) {
      @Override
      public synchronized long skip(long n) {
        // Moves fewer bytes than asked, so the reader must keep skipping until the whole entry
        // data and its block padding are passed.
        return super.skip(Math.min(n, 10));
      }
    };
    TarInputStream tin = new TarInputStream(slow);
    tin.next();
    tin.next();
    assertEquals("top/empty.txt", tin.next().path());
    assertNull(tin.next());
  }

  @Test
  void truncatedArchiveFails() throws Throwable {
    byte[] tar = archive(0);
    // cut inside the long entry's data, then inside a header
    ArchiveTarInput in = new ArchiveTarInput(stream(Arrays.copyOf(tar, 512 * 4 + 100)));
    in.next(false);
    ArchiveInput.Entry e = in.next(false);
    // The entry's header is read, but reading its whole stream runs into the cut.
    assertThrows(EOFException.class, () -> e.stream().readAllBytes());

    // 700 bytes hold one 512-byte block and 188 bytes of the next.
    TarInputStream tin = new TarInputStream(new ByteArrayInputStream(Arrays.copyOf(tar, 700)));
    tin.next();
    assertThrows(EOFException.class, tin::next);
  }

  @Test
  void readsSystemTar(@TempDir Path dir) throws Throwable {
    // A 110-character directory name makes f.txt's path longer than the 100-byte name field, so
    // the system tar must use its long-name form.
    Path src = Files.createDirectories(dir.resolve("src/" + "n".repeat(110)));
    Files.write(src.resolve("f.txt"), DATA);
    // a link target over 100 bytes: a GNU 'K' record, which is not an entry
    Files.createSymbolicLink(src.resolve("l"), Path.of("t".repeat(120)));
    File tar = dir.resolve("sys.tar").toFile();
    Process p;
    try {
      p = new ProcessBuilder("tar", "-cf", tar.getPath(), "-C", dir.toString(), "src").start();
    } catch (IOException e) {
      // Marks the test as skipped rather than failed when no tar command can be started.
      Assumptions.abort("no system tar");
      return;
    }
    assertEquals(0, p.waitFor());
    ArchiveTarInput in = new ArchiveTarInput(new LongFileInputStream(tar));
    ArchiveInput.Entry e;
    byte[] found = null;
    while ((e = in.next(false)) != null) {
      // Every returned name must keep the src/ prefix, so no extra record that the tar command
      // writes for a long name may surface as an entry.
      assertTrue(e.name().startsWith("src/"), e.name());
      if (e.name().endsWith("/f.txt")) {
        assertEquals("src/" + "n".repeat(110) + "/f.txt", e.name());
        found = e.stream().readAllBytes();
      }
    }
    in.close();
    // found stays null if the file entry never appeared, which fails this comparison.
    assertArrayEquals(DATA, found);
  }
}
