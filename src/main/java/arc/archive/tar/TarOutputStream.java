package arc.archive.tar;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes a tar stream (ustar headers; a PAX record for a path longer than 100 bytes). Writes of
 * this stream are the data of the current entry, which must come to exactly its size. A name
 * ending in '/' is a directory. finish() writes the two zero blocks that end the archive.
 */
public class TarOutputStream extends OutputStream {
  private OutputStream _out;
  private boolean _inEntry;
  private long _size;
  private long _written;

  public TarOutputStream(OutputStream out) {
    _out = out;
  }

  public void beginFileEntry(String name, long size, Date mtime) throws IOException {
    closeEntry();
    boolean dir = name.endsWith("/");
    String hname = name;
    if (name.getBytes(TarFileHeader.DEFAULT_ENCODING_CHARSET).length > TarFileHeader.NAME_SIZE) {
      byte[] rec = paxRecord("path", name);
      _out.write(TarFileHeader.build('x', "././@PaxHeader", 0644, rec.length, mtime));
      _out.write(rec);
      pad(rec.length);
      while (hname.getBytes(TarFileHeader.DEFAULT_ENCODING_CHARSET).length > TarFileHeader.NAME_SIZE) {
        hname = hname.substring(0, hname.length() - 1);
      }
    }
    _size = dir ? 0 : size;
    _out.write(TarFileHeader.build(dir ? '5' : '0', hname, dir ? 0755 : 0644, _size, mtime));
    _written = 0;
    _inEntry = true;
  }

  /**
   * A record "LEN key=value\n", where LEN counts the whole record, its own digits included.
   */
  private static byte[] paxRecord(String key, String value) {
    int len = (" " + key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8).length;
    int n = len;
    while (n != len + String.valueOf(n).length()) {
      n = len + String.valueOf(n).length();
    }
    return (n + " " + key + "=" + value + "\n").getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (!_inEntry || _written + len > _size) {
      throw new IOException("Tar entry data exceeds the entry size of " + _size + " byte(s)");
    }
    _out.write(b, off, len);
    _written += len;
  }

  /**
   * Pads the entry's data to a whole block. Fails when less than the entry's size was written.
   */
  public void closeEntry() throws IOException {
    if (!_inEntry) {
      return;
    }
    _inEntry = false;
    if (_written < _size) {
      throw new IOException("Tar entry has " + _written + " of its " + _size + " byte(s)");
    }
    pad(_written);
  }

  private void pad(long length) throws IOException {
    int rem = (int) (length % TarFileHeader.BLOCK_SIZE);
    if (rem > 0) {
      _out.write(new byte[TarFileHeader.BLOCK_SIZE - rem]);
    }
  }

  public void finish() throws IOException {
    closeEntry();
    _out.write(new byte[2 * TarFileHeader.BLOCK_SIZE]);
    _out.flush();
  }

  @Override
  public void flush() throws IOException {
    _out.flush();
  }

  @Override
  public void close() throws IOException {
    _out.close();
  }
}
