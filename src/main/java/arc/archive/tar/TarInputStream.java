package arc.archive.tar;

import arc.streams.SizedInputStream;
import arc.streams.StreamUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a tar stream entry by entry. Reads of this stream give the data of the current entry.
 * PAX records ('x' for the next entry, 'g' for all that follow) and GNU long names ('L') are
 * applied to the entries they describe; GNU long link names ('K') are skipped, as link targets are
 * not read. The archive ends at a zero block, or at the end of the stream between entries.
 */
public class TarInputStream extends InputStream {
  private InputStream _in;
  private TarEntry _entry;
  private PaxHeader _global;
  private boolean _end;

  public TarInputStream(InputStream in) {
    _in = in;
  }

  /**
   * The next entry, or null at the end of the archive (and on every call after). What is left of
   * the previous entry is skipped.
   */
  public TarEntry next() throws IOException {
    PaxHeader pax = null;
    String longName = null;
    while (true) {
      if (_entry != null) {
        _entry.discard();
        _entry = null;
      }
      if (_end) {
        return null;
      }
      byte[] b = new byte[TarFileHeader.BLOCK_SIZE];
      int n = StreamUtil.readToLength(_in, b, 0, b.length);
      if (n == -1 || isZero(b)) {
        _end = true;
        return null;
      }
      if (n < b.length) {
        throw new EOFException("Truncated tar header: " + n + " of " + b.length + " byte(s)");
      }
      TarFileHeader h = TarFileHeader.parse(b);
      if (h.type() == TarEntryType.FILE_PAX || h.type() == TarEntryType.FILE_GLOBAL_PAX) {
        _entry = new TarEntry(h, new SizedInputStream(_in, h.size()), _in);
        PaxHeader ph = PaxHeader.parse(_entry.stream());
        if (h.type() == TarEntryType.FILE_PAX) {
          pax = ph;
        } else {
          _global = ph;
        }
        continue;
      }
      if (h.typeFlag() == 'L' || h.typeFlag() == 'K') {
        _entry = new TarEntry(h, new SizedInputStream(_in, h.size()), _in);
        if (h.typeFlag() == 'L') {
          longName = new String(_entry.stream().readAllBytes(), StandardCharsets.UTF_8).replace("\0", "");
        }
        continue;
      }
      if (_global != null) {
        h.apply(_global);
      }
      if (pax != null) {
        h.apply(pax);
      }
      if (longName != null && (pax == null || pax.path() == null)) {
        h.setPath(longName);
      }
      _entry = new TarEntry(h, new SizedInputStream(_in, h.size()), _in);
      return _entry;
    }
  }

  private static boolean isZero(byte[] b) {
    for (byte v : b) {
      if (v != 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int read() throws IOException {
    return _entry == null ? -1 : _entry.stream().read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return _entry == null ? -1 : _entry.stream().read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    _in.close();
  }
}
