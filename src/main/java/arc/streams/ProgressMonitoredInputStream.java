package arc.streams;

import arc.utils.ProgressMonitor;

import java.io.IOException;

/**
 * Passes reads through and reports the bytes read to a ProgressMonitor, against the stream's
 * length. With autoMark, every read is reported as it happens; otherwise only the end of the stream.
 */
public class ProgressMonitoredInputStream extends LongInputStream {

	private ProgressMonitor _pm;
	private LongInputStream _in;
	private boolean _autoMark;
	private long _done;

	public ProgressMonitoredInputStream(ProgressMonitor pm, LongInputStream in, boolean autoMark) {
		_pm = pm;
		_in = in;
		_autoMark = autoMark;
		setType(in.type());
	}

	public long length() throws IOException {
		return _in.length();
	}

	public long remaining() throws IOException {
		return _in.remaining();
	}

	public Long checkSum() throws IOException {
		return _in.checkSum();
	}

	public int read() throws IOException {
		int b = _in.read();
		read(b == -1 ? -1 : 1);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = _in.read(b, off, len);
		read(n);
		return n;
	}

	public int available() throws IOException {
		return _in.available();
	}

	public void close() throws IOException {
		_in.close();
	}

	private void read(int n) throws IOException {
		if (n > 0) {
			_done += n;
		}
		if (_autoMark ? n > 0 : n == -1) {
			_pm.update(_done, _in.length());
		}
	}
}
