/*
 * Wraps a LongInputStream so that every byte passing through a read also updates the given
 * Checksum. Length, remaining, position and available are the wrapped stream's, so the Checksum
 * always covers exactly the bytes read so far.
 */
package arc.streams;

import java.io.IOException;
import java.util.zip.Checksum;

/**
 * Passes the bytes of a stream through and updates a checksum with every byte read.
 */
public class CsumInputStream extends LongInputStream {

	private LongInputStream _in;
	private Checksum _csum;

	public CsumInputStream(LongInputStream in, Checksum csum) {
		_in = in;
		_csum = csum;
	}

	public long length() throws IOException {
		return _in.length();
	}

	public long remaining() throws IOException {
		return _in.remaining();
	}

	public long position() throws IOException {
		return _in.position();
	}

	public int read() throws IOException {
		int b = _in.read();
		if (b != -1) {
			_csum.update(b);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = _in.read(b, off, len);
		// Only the n bytes actually read are added; -1 at end of stream and a zero-length read add
		// nothing.
		if (n > 0) {
			_csum.update(b, off, n);
		}
		return n;
	}

	public int available() throws IOException {
		return _in.available();
	}

	public void close() throws IOException {
		_in.close();
	}
}
