package arc.streams;

/**
 * A stream of <code>length</code> zero bytes; with 0 it is empty.
 */
public class NullInputStream extends LongInputStream {

	private long _length;
	private long _pos;

	public NullInputStream(long length) {
		_length = length;
	}

	public long length() {
		return _length;
	}

	public long remaining() {
		return _length - _pos;
	}

	public int read() {
		if (_pos >= _length) {
			return -1;
		}
		_pos++;
		return 0;
	}
}
