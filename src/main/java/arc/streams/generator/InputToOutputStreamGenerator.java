package arc.streams.generator;

import arc.streams.LongInputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Generates its output by copying an input stream; length, checksum and type are the stream's.
 */
public class InputToOutputStreamGenerator implements OutputStreamGenerator
{
	public InputToOutputStreamGenerator(LongInputStream in) { _in = in; }

	public long length()
	{
		try { return _in.length(); }
		catch(IOException e) { return -1; }
	}

	public Long checkSum() throws Throwable { return _in.checkSum(); }

	public String type() { return _in.type(); }

	public void output(OutputStream out) throws Throwable { _in.transferTo(out); }

	public void close() throws Throwable { _in.close(); }

	private LongInputStream _in;
}
