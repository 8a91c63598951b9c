package arc.xml;

import arc.streams.LongInputStream;

/**
 * A text sink for the writers, with one mark that appending can be rolled back to.
 */
public interface XmlOutput {

    void append(String s) throws Throwable;

    /**
     * The number of characters that can be held without growing.
     */
    int capacity() throws Throwable;

    void ensureCapacity(int capacity) throws Throwable;

    /**
     * Marks the current end, for a later resetToMark().
     */
    void mark() throws Throwable;

    /**
     * Drops everything appended since the last mark (everything when there was none).
     */
    void resetToMark() throws Throwable;

    void clear() throws Throwable;

    void close() throws Throwable;

    /**
     * The content written so far, as UTF-8 bytes.
     */
    LongInputStream stream() throws Throwable;
}
