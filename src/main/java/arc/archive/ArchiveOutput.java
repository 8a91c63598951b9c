package arc.archive;

import java.io.OutputStream;

/**
 * Writes an archive, whatever its format: begin an entry, write its bytes to stream(), end it;
 * close when done. min() and max() bound the number of entries.
 */
public abstract class ArchiveOutput {

  public abstract void begin(String type, String name, long size) throws Throwable;

  public abstract OutputStream stream();

  public abstract void end() throws Throwable;

  public abstract void close() throws Throwable;

  public abstract long min();

  public abstract long max();

  public abstract String[] mimeTypes();
}
