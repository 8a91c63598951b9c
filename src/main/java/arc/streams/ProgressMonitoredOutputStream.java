package arc.streams;

import arc.utils.ProgressMonitor;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through and reports the bytes written to a ProgressMonitor. With autoMark, every
 * write is reported as it happens; otherwise the count is reported once, when the total is reached
 * or the monitor is cleared.
 */
public class ProgressMonitoredOutputStream extends FilterOutputStream {

	private ProgressMonitor _pm;
	private long _total;
	private boolean _autoMark;
	private long _done;

	public ProgressMonitoredOutputStream(OutputStream os) {
		super(os);
	}

	public synchronized void setMonitor(ProgressMonitor pm, long total, boolean autoMark) {
		_pm = pm;
		_total = total;
		_autoMark = autoMark;
		_done = 0;
	}

	public synchronized void clearOutputProgressMonitor() {
		if (_pm != null && !_autoMark && _done != _total) {
			_pm.update(_done, _total);
		}
		_pm = null;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		wrote(1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		wrote(len);
	}

	private synchronized void wrote(long n) {
		if (_pm == null) {
			return;
		}
		_done += n;
		if (_autoMark || _done == _total) {
			_pm.update(_done, _total);
		}
	}
}
