/*
 * Reads entries from a tar archive held in a LongInputStream, optionally gunzipping it first, and
 * hands each one out as an ArchiveInput.Entry. The raw stream _in is wrapped by
 * compressedInputStream and then by a TarInputStream _tin. next pulls headers from _tin and
 * advances the position counter. reset seeks _in back to zero and builds a fresh _tin, so
 * rewinding only works when _in can seek. Entry data streams read straight from _tin, so an
 * entry's bytes must be consumed before the next call to next.
 */
package arc.archive.tar;

import arc.archive.ArchiveInput;
import arc.streams.FileCacheSeekableStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.SizedInputStream;
import arc.streams.UnsizedInputStream;
import arc.xml.XmlDoc;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ArchiveTarInput extends ArchiveInput {
  private LongInputStream _in;
  private TarInputStream _tin;
  private boolean _compressed;

  /**
   * _compressed still holds its default false when compressedInputStream runs, so _in is used
   * unwrapped; the later assignment only restates that.
   */
  public ArchiveTarInput(LongInputStream in) throws Throwable {
    _in = in;
    _tin = new TarInputStream(compressedInputStream());
    _compressed = false;
  }

  public ArchiveTarInput(LongInputStream in, boolean compressed)
      throws Throwable {
    // _compressed must be set before compressedInputStream is called, or the gzip wrapper would be
    // skipped.
    _compressed = compressed;
    _in = in;
    _tin = new TarInputStream(compressedInputStream());
  }

  public ArchiveTarInput(LongInputStream in, int mode) throws Throwable {
    _compressed = false;
    // Access mode 2 needs a seekable stream, so cache non-seekable input.
    if (mode == 2) {
      if (in.canSeek())
        _in = in;
      else {
        _in = new FileCacheSeekableStream(null, in);
      }
    } else
      _in = in;
    // This constructor never applies gzip, whatever the mode, and starts the position counter at
    // 0.
    _tin = new TarInputStream(_in);
    setPosition(0);
  }

  private InputStream compressedInputStream() throws Throwable {
    if (_compressed)
      return new GZIPInputStream(_in);
    return _in;
  }

  @Override
  public boolean canReset() {
    return _in.canSeek();
  }

  @Override
  public boolean reset() throws Throwable {
    if (_in.canSeek()) {
      _in.seek(0);
      _tin = new TarInputStream(compressedInputStream());
      setPosition(0L);
      return true;
    }
    return false;
  }

  @Override
  public ArchiveInput.Entry next(boolean loop) throws Throwable {
    TarEntry te = _tin.next();
    if (te == null) {
      if (loop) {
        reset();
      }
      te = _tin.next();
      if (te == null) {
        return null;
      }
    }
    incPosition();
    long size = te.size();
    // A size of -1 marks an entry of unknown length, so its stream is unbounded; otherwise
    // SizedInputStream stops reads after size bytes.
    if (size == -1)
      return new ArchiveEntry(te, new UnsizedInputStream(new NonCloseInputStream(_tin)));
    return new ArchiveEntry(te, new SizedInputStream(new NonCloseInputStream(_tin), size));
  }

  @Override
  public void closeEntry() throws Throwable {
    // DOES NOTHING
  }

  @Override
  public void close() throws Throwable {
    _tin.close();
  }

  @Override
  public String mimeType() {
    // The MIME type reflects only the constructor flag, not the content of the stream.
    if (_compressed)
      return CompressedTarArchiveFactory.DEFAULT_TYPE;
    return TarArchiveFactory.DEFAULT_TYPE;
  }

  @Override
  public String meta() {
    return null;
  }

  @Override
  public XmlDoc.Element metaXml() throws Throwable {
    return null;
  }

  /**
   * Adapts a TarEntry to ArchiveInput.Entry. The name is the header path, size may be -1 as in
   * next, and the MIME type is always null.
   */
  private static class ArchiveEntry implements ArchiveInput.Entry {
    private TarEntry _te;
    private LongInputStream _src;

    public ArchiveEntry(TarEntry te, LongInputStream src) {
      _te = te;
      _src = src;
    }

    // the Entry interface
    @Override
    public boolean isDirectory() {
      return _te.isDirectory();
    }

    @Override
    public String name() {
      return _te.path();
    }

    @Override
    public String mimeType() {
      return null;
    }

    @Override
    public long size() {
      return _te.size();
    }

    @Override
    public LongInputStream stream() {
      return _src;
    }
  }
}
