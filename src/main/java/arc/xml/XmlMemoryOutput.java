/*
 * Collects appended text in one StringBuilder. mark() records the current length and resetToMark()
 * truncates back to it: marking at 10 characters, appending 5 and then resetting returns to 10.
 * clear() also zeroes the mark, and stream() reads a copy of the text taken at the time it is
 * called.
 */
package arc.xml;

import arc.streams.LongInputStream;
import arc.streams.StringInputStream;

/**
 * An XmlOutput that holds the text in memory. toString() gives the text.
 */
public class XmlMemoryOutput implements XmlOutput {

    private StringBuilder _text = new StringBuilder();
    private int _mark;

    public void append(String s) {
        _text.append(s);
    }

    public int capacity() {
        return _text.capacity();
    }

    public void ensureCapacity(int capacity) {
        _text.ensureCapacity(capacity);
    }

    public void mark() {
        _mark = _text.length();
    }

    public void resetToMark() {
        _text.setLength(_mark);
    }

    public void clear() {
        _text.setLength(0);
        _mark = 0;
    }

    public void close() {
    }

    public LongInputStream stream() {
        return new StringInputStream(_text.toString());
    }

    @Override
    public String toString() {
        return _text.toString();
    }
}
