/*
 * Passes reads and skips through to another stream while counting the bytes consumed. Length and
 * remaining are reported as -1, so callers that need sizes can rely only on position.
 */
package arc.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream of unknown length: length() and remaining() are -1; position() counts the bytes
 * read or skipped.
 */
public class UnsizedInputStream extends LongInputStream {

	private InputStream _in;
	private long _pos;

	public UnsizedInputStream(InputStream in) {
		_in = in;
	}

	public long length() {
		return -1;
	}

	public long remaining() {
		return -1;
	}

	public long position() {
		return _pos;
	}

	public int read() throws IOException {
		int b = _in.read();
		if (b != -1) {
			_pos++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = _in.read(b, off, len);
		// End of stream (-1) and empty reads leave the count unchanged.
		if (n > 0) {
			_pos += n;
		}
		return n;
	}

	public long skip(long n) throws IOException {
		long s = _in.skip(n);
		_pos += s;
		return s;
	}

	public int available() throws IOException {
		return _in.available();
	}

	public void close() throws IOException {
		_in.close();
	}
}
