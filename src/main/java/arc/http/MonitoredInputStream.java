/*
 * Wraps a stream and keeps a running count of the bytes that pass through reads and skips,
 * reported by totalRead().
 */
package arc.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read (or skipped) through it.
 */
public class MonitoredInputStream extends FilterInputStream
{
	public MonitoredInputStream(InputStream in) { super(in); }

	public long totalRead() { return _total; }

	public int read() throws IOException
	{
		int c = in.read();
		// -1 at end of stream adds nothing.
		if(c != -1) _total++;
		return c;
	}

	public int read(byte[] b,int off,int len) throws IOException
	{
		int n = in.read(b,off,len);
		// Only a positive count is added, so -1 at end of stream or a zero-length read leaves the
		// total unchanged.
		if(n > 0) _total += n;
		return n;
	}

	public long skip(long n) throws IOException
	{
		long s = in.skip(n);
		_total += s;
		return s;
	}

	private long _total;
}
