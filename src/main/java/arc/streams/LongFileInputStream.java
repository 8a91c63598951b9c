/*
 * Reads a file through a RandomAccessFile and tracks the position itself, so remaining(), skip()
 * and available() work from the length taken when the file was opened. seek moves both the file
 * pointer and that count, and close can also delete the file.
 */
package arc.streams;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable reader of a file of known length. With setDeleteOnClose(true) the file is deleted
 * when the stream is closed.
 */
public class LongFileInputStream extends LongInputStream {

	private File _file;
	private RandomAccessFile _raf;
	private long _length;
	private long _pos;
	private boolean _deleteOnClose;

	public LongFileInputStream(File file) throws IOException {
		_file = file;
		_raf = new RandomAccessFile(file, "r");
		_length = _raf.length();
	}

	public void setDeleteOnClose(boolean deleteOnClose) {
		_deleteOnClose = deleteOnClose;
	}

	public long length() {
		return _length;
	}

	public long remaining() {
		return _length - _pos;
	}

	public long position() {
		return _pos;
	}

	public boolean canSeek() {
		return true;
	}

	public long seek(long pos) throws IOException {
		_raf.seek(pos);
		_pos = pos;
		return pos;
	}

	public int read() throws IOException {
		int b = _raf.read();
		if (b != -1) {
			_pos++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = _raf.read(b, off, len);
		if (n > 0) {
			_pos += n;
		}
		return n;
	}

	public long skip(long n) throws IOException {
		// Clamped to between 0 and what remains: with length 100 at position 90, skip(50) moves 10
		// and a negative n moves nothing.
		long s = Math.max(0, Math.min(n, _length - _pos));
		seek(_pos + s);
		return s;
	}

	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, _length - _pos));
	}

	public void close() throws IOException {
		_raf.close();
		// The file is deleted only after the RandomAccessFile is closed.
		if (_deleteOnClose) {
			_file.delete();
		}
	}
}
