/*
 * The kinds of tar entry; TarEntry.isDirectory tests for DIRECTORY.
 */
package arc.archive.tar;

public enum TarEntryType {
  DIRECTORY, FILE, FILE_PAX, FILE_GLOBAL_PAX, SYMLINK, CHAR_SPECIAL, BLOCK_SPECIAL, FIFO, OTHER;
}
