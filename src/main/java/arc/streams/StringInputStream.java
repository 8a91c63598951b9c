/*
 * Serves the bytes of a string from an in-memory array with a read index; the string is encoded
 * once, at construction. seek and skip move that index within the array's bounds, and the base
 * class derives position from length and remaining.
 */
package arc.streams;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the bytes of a string: UTF-8 unless an encoding is given. length() is the byte count.
 */
public class StringInputStream extends LongInputStream {

	private byte[] _data;
	private int _pos;

	public StringInputStream(String s) {
		_data = s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A null encoding means UTF-8.
	 */
	public StringInputStream(String s, String encoding) throws UnsupportedEncodingException {
		_data = encoding == null ? s.getBytes(StandardCharsets.UTF_8) : s.getBytes(encoding);
	}

	public long length() {
		return _data.length;
	}

	public long remaining() {
		return _data.length - _pos;
	}

	public boolean canSeek() {
		return true;
	}

	public long seek(long pos) {
		// Clamped to between 0 and the length: a negative position gives 0, a position past the
		// end gives the end, and the clamped value is returned.
		_pos = (int) Math.max(0, Math.min(pos, _data.length));
		return _pos;
	}

	public int read() {
		// Masking turns a signed byte into 0..255, so that only the end of the data returns -1.
		return _pos < _data.length ? _data[_pos++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (_pos >= _data.length) {
			return -1;
		}
		len = Math.min(len, _data.length - _pos);
		System.arraycopy(_data, _pos, b, off, len);
		_pos += len;
		return len;
	}

	public long skip(long n) {
		long s = Math.max(0, Math.min(n, _data.length - _pos));
		_pos += (int) s;
		return s;
	}

	public int available() {
		return _data.length - _pos;
	}
}
