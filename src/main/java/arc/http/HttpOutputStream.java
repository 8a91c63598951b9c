package arc.http;

import arc.streams.generator.OutputStreamGenerator;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes HTTP message lines and bodies. Output is buffered until flush().
 */
public class HttpOutputStream extends HttpStream
{
	private final static byte[] CRLF = { '\r', '\n' };

	/**
	 * @param out is the stream to write to
	 */
	public HttpOutputStream(OutputStream out)
	{
		_out = new BufferedOutputStream(out,8192);
	}
	/**
	 * Writes the text as it is, with no line break.
	 */
	public void write(String s) throws IOException
	{
		_out.write(s.getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * Writes the text followed by CRLF; null writes the CRLF alone.
	 */
	public void writeLine(String s) throws IOException
	{
		if(s != null) write(s);
		_out.write(CRLF);
	}
	/**
	 * Writes the generator's bytes; when chunked, each write becomes one chunk and the last
	 * (empty) chunk ends the body.
	 */
	public void write(OutputStreamGenerator g,boolean chunked) throws Throwable
	{
		if(!chunked) { g.output(_out); return; }

		OutputStream co = new FilterOutputStream(_out)
		{
			public void write(int b) throws IOException { write(new byte[] { (byte)b },0,1); }
			public void write(byte[] b,int off,int len) throws IOException
			{
				if(len == 0) return;
				HttpOutputStream.this.writeLine(Integer.toHexString(len));
				out.write(b,off,len);
				out.write(CRLF);
			}
			public void close() {}
		};
		g.output(co);
		writeLine("0");
		writeLine(null);
	}
	/**
	 */
	public void flush() throws IOException { _out.flush(); }

	private OutputStream _out;
}
