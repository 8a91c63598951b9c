package arc.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that knows its length, how much of it remains and (optionally) how to seek. A
 * length or remaining count of -1 means unknown. It may carry a MIME type.
 */
public abstract class LongInputStream extends InputStream {

	private String _type;

	/**
	 * The total number of bytes in the stream, or -1 when unknown.
	 */
	public abstract long length() throws IOException;

	/**
	 * The number of bytes left to read, or -1 when unknown.
	 */
	public abstract long remaining() throws IOException;

	/**
	 * The number of bytes read so far (or the position sought to). -1 when unknown.
	 */
	public long position() throws IOException {
		long length = length();
		long remaining = remaining();
		if (length < 0 || remaining < 0) {
			return -1;
		}
		return length - remaining;
	}

	public boolean canSeek() {
		return false;
	}

	/**
	 * Moves to the given position and returns it.
	 */
	public long seek(long pos) throws IOException {
		throw new IOException("Stream " + getClass().getName() + " cannot seek");
	}

	/**
	 * A checksum of the whole content, when one is known; otherwise null.
	 */
	public Long checkSum() throws IOException {
		return null;
	}

	public String type() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}
}
