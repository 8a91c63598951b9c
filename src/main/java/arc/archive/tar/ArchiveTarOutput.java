/*
 * Writes tar archives through TarOutputStream, gzip-compressing them when a nonzero level is
 * given. Callers call begin for each file, write its bytes to stream(), then call end; close
 * finishes the archive. Every entry gets the same modification time, captured once at
 * construction.
 */
package arc.archive.tar;

import arc.archive.ArchiveOutput;
import arc.clock.SystemClock;

import java.io.OutputStream;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class ArchiveTarOutput extends ArchiveOutput {

  public final static String MIME_TYPE = "application/x-tar";
  public final static String MIME_TYPE_GZIP = "application/x-gtar";

  private TarOutputStream _out;
  private Date _date;

  public ArchiveTarOutput(OutputStream out) throws Throwable {
    this(out, 0);
  }

  public ArchiveTarOutput(OutputStream out, int level) throws Throwable {

    if (level != 0) {
      // The anonymous subclass's initializer sets GZIPOutputStream's protected Deflater def to the
      // requested level, which the GZIPOutputStream constructor takes no parameter for.
      out = new GZIPOutputStream(out) {
        {
          def.setLevel(level);
        }
      };
    }

    _out = new TarOutputStream(out);

    _date = SystemClock.currentDateAndTime();
  }

  @Override
  public void close() throws Throwable {
    // _out is set to null afterwards, so a second close does nothing.
    if (_out != null) {
      _out.finish();
      _out.close();
      _out = null;
    }
  }

  @Override
  public void end() throws Throwable {
    _out.closeEntry();
  }

  @Override
  public long min() {
    return 1;
  }

  @Override
  public void begin(String type, String name, long size) throws Throwable {
    // The type argument is ignored, and every entry is stamped with the construction-time _date.
    _out.beginFileEntry(name, size, _date);
  }

  @Override
  public long max() {
    return Long.MAX_VALUE;
  }

  @Override
  public OutputStream stream() {
    return _out;
  }

  @Override
  public String[] mimeTypes() {
    return new String[] { MIME_TYPE, MIME_TYPE_GZIP };
  }
}
