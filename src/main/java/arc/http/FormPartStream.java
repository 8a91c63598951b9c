package arc.http;

import arc.streams.LongInputStream;
import arc.streams.NullOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class FormPartStream extends LongInputStream
{
	//
	// Restraint - this input stream is created by the MultipartFormInputStream
	//             To prevent the need for having to call back to the 
	//             MultipartFormInputStream stream, this stream has simple
	//             implementation
	//             Each call to read(), ends up be a call to the InputStream,
	//             passed to the object.
	/**
	 */
	public FormPartStream(InputStream in,String boundary,long length)
	{
		_in = in;
		_boundary = boundary;
		_read = 0;
		// Only the bytes before the closing boundary line are readable: a declared length of 1000
		// with a 20-character boundary leaves 976.
		_length = length - boundary.length() - 4;
	}
	/**
	 */
	public long remaining() 
	{ 
		return _length - _read;
	}
	/**
	 */
	public long length() 
	{ 
		return _length;
	}
	/**
	 * Reads up to the requested number of bytes, limited to the rest of this part
	 */
	public int read(byte[] data,int off,int length) throws IOException
	{
		if(_read >= _length) return -1;
		// Clamp so a read never runs into the boundary line; the cast is safe because the result
		// is no larger than the int requested.
		if(length > _length - _read) length = (int)(_length - _read);

		try 
		{
			int r = _in.read(data,off,length);
			// Only a positive count advances the position; once the last byte is read, the
			// boundary line is consumed so the shared stream sits at the next part.
			if(r > 0) { _read += r; checkIfAtEnd(); }
			return r;
		}
		catch(Throwable t)
		{
			// Any failure, runtime ones included, is reported as an IOException carrying how far
			// the part got.
			throw new IOException(
				"Failed to read form data. Read " + _read + " of " + _length + 
				" byte(s): currently reading " + length + " byte(s)",t);
		}
	}
	/**
	 * Returns the next byte of data in the stream, 
	 * OR -1 if the end of the stream is reached.
	 */
	public int read() throws IOException
	{
		if(_read >= _length) return -1;

		int r = _in.read();
		// Same end-of-part handling as the bulk read, one byte at a time.
		if(r != -1) { _read++; checkIfAtEnd(); }
		return r;
	}
	/**
	 */
	public int available() throws IOException
	{
		long remain = _length - _read;
		// The remaining count is a long, so it is capped to fit the int return.
		if(remain > Integer.MAX_VALUE) return Integer.MAX_VALUE;
		return (int)remain;
	}
	//
	//	Internal methods
	//
	private void checkIfAtEnd() throws IOException
	{
		//
		//	If we've reached the end of the content - IE:_read >= _length, then
		// 	there may be a boundary. If so - there will be a \n or \r\n before any data
		//	of the next part. We need to compare the boundary to the \r\n--boundary, or
		//	\n--boundary.
		//
		
		if(_read < _length) return;

		//
		//	Move the stream past the boundary line...
		try { MultipartFormInputStream.seekTo(_in,new NullOutputStream(),_boundary,false); } 
		catch(Throwable t) { throw new IOException(t.getMessage()); }
	}
	//
	//	Data members
	//
	private InputStream _in;
	private String _boundary;
	private long _read;
	private long _length;
}
