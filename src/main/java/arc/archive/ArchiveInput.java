package arc.archive;

import arc.streams.LongInputStream;
import arc.xml.XmlDoc;

/**
 * Reads the entries of an archive, whatever its format, one after the other. It keeps the 0-based
 * position of the next entry.
 */
public abstract class ArchiveInput {

  /**
   * One entry of an archive. size() is -1 when unknown.
   */
  public interface Entry {
    boolean isDirectory();

    String name();

    String mimeType();

    long size();

    LongInputStream stream();
  }

  private long _position;

  public long position() {
    return _position;
  }

  protected void setPosition(long position) {
    _position = position;
  }

  protected void incPosition() {
    _position++;
  }

  public abstract boolean canReset();

  /**
   * Goes back to the first entry. Returns false when the archive cannot do that.
   */
  public abstract boolean reset() throws Throwable;

  /**
   * The next entry, or null at the end. With loop, the end goes back to the first entry.
   */
  public abstract Entry next(boolean loop) throws Throwable;

  public abstract void closeEntry() throws Throwable;

  public abstract void close() throws Throwable;

  public abstract String mimeType();

  public abstract String meta();

  public abstract XmlDoc.Element metaXml() throws Throwable;
}
