package arc.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes exactly the next <code>length</code> bytes of the stream below it. End of stream comes
 * after them; a stream below that ends before them gives an EOFException. A negative length is
 * unknown: the bytes up to the end of the stream below.
 */
public class SizedInputStream extends LongInputStream {

	private InputStream _in;
	private long _length;
	private long _read;

	public SizedInputStream(InputStream in, long length) throws IOException {
		_in = in;
		_length = length < 0 ? Long.MAX_VALUE : length;
		_read = 0;
	}

	public long length() {
		return _length == Long.MAX_VALUE ? -1 : _length;
	}

	public long remaining() {
		return _length == Long.MAX_VALUE ? -1 : _length - _read;
	}

	public long position() {
		return _read;
	}

	public int read() throws IOException {
		if (_read >= _length) {
			return -1;
		}
		int b = _in.read();
		if (b == -1) {
			return eof();
		}
		_read++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (_read >= _length) {
			return -1;
		}
		if (len > _length - _read) {
			len = (int) (_length - _read);
		}
		int n = _in.read(b, off, len);
		if (n == -1) {
			return eof();
		}
		_read += n;
		return n;
	}

	public long skip(long n) throws IOException {
		if (n > _length - _read) {
			n = _length - _read;
		}
		if (n <= 0) {
			return 0;
		}
		long s = _in.skip(n);
		_read += s;
		return s;
	}

	public int available() throws IOException {
		return (int) Math.min(_in.available(), _length - _read);
	}

	public void close() throws IOException {
		_in.close();
	}

	private int eof() throws EOFException {
		if (_length == Long.MAX_VALUE) {
			return -1;
		}
		throw new EOFException("Unexpected end of stream: read " + _read + " of " + _length + " byte(s)");
	}
}
