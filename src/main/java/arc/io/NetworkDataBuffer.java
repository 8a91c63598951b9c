package arc.io;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer with a read/write position. Values are held in network (big-endian)
 * byte order. Every put grows the buffer as needed; data() returns the current backing array.
 */
public class NetworkDataBuffer {

	private byte[] _data;
	private int _pos;

	public NetworkDataBuffer(int size) {
		_data = new byte[size];
		_pos = 0;
	}

	public byte[] data() { return _data; }

	public int position() { return _pos; }

	public void setPosition(int pos) { _pos = pos; }

	/**
	 * Grows the buffer so that n bytes fit from the current position.
	 */
	public void ensure(int n) {
		int need = _pos + n;
		if (need > _data.length) {
			_data = Arrays.copyOf(_data, Math.max(need, _data.length * 2));
		}
	}

	public int getUnsignedShort() {
		int v = ((_data[_pos] & 0xff) << 8) | (_data[_pos + 1] & 0xff);
		_pos += 2;
		return v;
	}

	public void putUnsignedShort(int v) {
		ensure(2);
		_data[_pos++] = (byte)(v >>> 8);
		_data[_pos++] = (byte)v;
	}

	public long getLong() {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (_data[_pos++] & 0xff);
		}
		return v;
	}

	public void putLong(long v) {
		ensure(8);
		for (int i = 56; i >= 0; i -= 8) {
			_data[_pos++] = (byte)(v >>> i);
		}
	}

	public int getInt() {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			v = (v << 8) | (_data[_pos++] & 0xff);
		}
		return v;
	}

	public void putInt(int v) {
		ensure(4);
		for (int i = 24; i >= 0; i -= 8) {
			_data[_pos++] = (byte)(v >>> i);
		}
	}

	public byte getByte() {
		return _data[_pos++];
	}

	public void putBooleanAsByte(boolean v) {
		ensure(1);
		_data[_pos++] = (byte)(v ? 1 : 0);
	}

	/**
	 * A string is its UTF-8 byte length (an int) followed by those bytes.
	 */
	public void put(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		putInt(b.length);
		ensure(b.length);
		System.arraycopy(b, 0, _data, _pos, b.length);
		_pos += b.length;
	}

	public String getString() {
		int n = getInt();
		String s = new String(_data, _pos, n, StandardCharsets.UTF_8);
		_pos += n;
		return s;
	}
}
