package arc.http;

import arc.streams.NonCloseInputStream;
import arc.streams.StreamUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class eases in the processing of data coming in from an HTTP data stream.
 * This class supports 4 functions:
 *  o) Retrieving all the data of a line in string form
 *  o) Retrieving the tokens on a line
 *  o) Skipping blank-lines anywhere including at the start of the first line
 *  o) Skipping over data in bulk
 *
 * This class provides no other functionality, including reading of a chunk-stream or multi-part form data
 * Rather, this class is used by various classes to do what it does best: parse HTTP data...
 *
 * What are the Tokens?
 * -------------------
 * By default - a call to nextToken() returns the next string of characters, from the
 * current position in the line until the next ' '.
 *
 */
public class HttpInputStream extends HttpStream
{
	/**
	 * TOKEN stops at a space, KEY stops after a colon, REMAINDER takes the rest of the line.
	 */
	private final static int MODE_TOKEN 		= 1;
	private final static int MODE_KEY 		= 2;
	private final static int MODE_REMAINDER 	= 3;
	
	/**
	 * @param in is the stream to read from
	 */
	public HttpInputStream(InputStream in) 	{ this(in,false); }
	/**
	 * @param in is the stream to read from
	 */
	public HttpInputStream(InputStream in,boolean allowClose) 
	{
		//
		// okay - ready to create the workings for the front
		// with our InputStream and the functions designed around it...
		in = new BufferedInputStream(in,1024 / 2);
		if(!allowClose) in = new NonCloseInputStream(in);
		// The buffer reads ahead, so further data must be read through stream(), not the stream
		// passed in.
		_in = in;

		// this is where we haul the line data from the input stream
		_line = new StringBuffer(); 
		// True means the next moveToNextLine clears the line buffer before filling it.
		_eraseSection = true;
		_idx = 0;
		_token = new StringBuffer();
	}
	/**
	 */
	public InputStream stream() { return _in; }
	/**
	 * This method is designed so that you can call it any time (while/if) you want, to
	 * make sure that you always land up at a legitimate place to process tokens from...
	 * PROVIDING POSSIBLE EMPTY LINES ARE DON'T CARE...
	 */
	public void skipEmptyLines() throws Throwable
	{
		_line.setLength(0); // make sure we dump off any tokens we may have generated - first one wins...
		int c;
		while(true)
		{
			c = _in.read();
			// End of input leaves the line empty.
			if(c == -1) return;
			// The first byte that isn't a CR is kept as the start of the line, and clearing is
			// suppressed so moveToNextLine appends the rest to it. A bare LF is not treated as an
			// empty line.
			if(c != '\r') { _line.append((char)c); _eraseSection = false; return; }

			c = _in.read();
			if(c == -1) return;
			// A CR followed by anything but LF starts a line, and both bytes are kept.
			if(c != '\n') { _line.append('\r'); _line.append((char)c); _eraseSection = false; return; }
		}
	}
	/**
	 * This method allows you to burn the specified number of bytes from the stream, WITHOUT processing
	 * lines and no other checks.
	 */
	public void skip(int size) throws IOException { StreamUtil.skipFully(_in,size); }
	/**
	 * Returns false if there is NO next line to be returned
	 */
	public boolean moveToNextLine() throws Throwable
	{
		// Keeps what skipEmptyLines preloaded, but only for one call.
		if(_eraseSection) _line.setLength(0);
		else _eraseSection = true;
		_idx = 0;

		return moveToNextLine(_in,_line);
	}
	/**
	 */
	public static boolean moveToNextLine(InputStream in,StringBuffer line) throws Throwable
	{ return moveToNextLine(in,line,false); }
	/**
	 */
	public static boolean moveToNextLine(InputStream in,StringBuffer line,boolean throwEOF) throws Throwable
	{
		boolean parsing = true;
		while(parsing)
		{
			int c = in.read();
			if(c == -1) 
			{ 
				if(throwEOF) throw new EOFException();
				return false; 
			}
			switch(c)
			{
				// LF or CRLF ends a line. A CR followed by any other byte is dropped together with
				// that byte.
				case '\n': parsing = false; continue;
				case '\r':
					c = in.read();
					if(c == '\n') parsing = false;
				continue;
				default: line.append((char)c); continue;
			}
		}
		
		// A blank line returns false just like end of input; use emptyLine() to tell them apart.
		if(line.length() == 0) return false;
		return true;
	}
	/**
	 * Returns true IF the line buffer is empty
	 */
	public boolean emptyLine() 
	{
		if(_line.length() == 0) return true;
		return false;
	}
	/**
	 * This call retrieves the next token and returns a copy - 
	 * Tokens are delimited by space characters...
	 * @return the token - null if there are no more tokens based on line index
	 */
	public String nextToken() throws Throwable
	{
		getNextToken(MODE_TOKEN);
		if(_token.length() == 0) return null; // there are no more tokens
		return _token.toString();
	}
	/**
	 * In HTTP/SIP - you sometimes want to differentiate the areas before/after the colon
	 * in order to determine the start of a command, key-word and attribute-value-pairs.
	 * This method returns all of the data up to and including the next colon,
	 * skipping leading spaces.
	 * Call again, or call remainder(), to grab the rest...
	 */
	public String nextKey() throws Throwable
	{
		getNextToken(MODE_KEY);
		if(_token.length() == 0) return null; // there are no more tokens
		return _token.toString();
	}
	/**
	 * Returns the rest of the line in the form of a string
	 */
	public String remainder() throws Throwable
	{
		getNextToken(MODE_REMAINDER);
		if(_token.length() == 0) return null; // there are no more tokens
		return _token.toString();
	}
	//
	// Private methods
	//
	private void getNextToken(int mode)
	{
		_token.setLength(0);
		// An index at the end of the line yields an empty token, which the callers turn into null.
		if(_idx == _line.length()) return;
	
		//
		//	skip leading spaces
		boolean parsing = true;
		while(parsing)
		{
			// once parsing is true - just keep searching for 
			// content or end of line...
			if(_idx == _line.length()) return;	
			
			char c = _line.charAt(_idx);
			switch(c)
			{
			// Leading spaces are skipped in every mode.
			case ' ': _idx++; break;
			default: parsing = false; break;
			}
		}

		//
		//	Okay - we know that our token has some characters in it - grab'em
		parsing = true;
		while(parsing)
		{
			if(_idx == _line.length()) return;	
			char c = _line.charAt(_idx++);
			switch(c)
			{
			case ' ': 
				// Only TOKEN mode stops at a space; KEY and REMAINDER keep spaces inside.
				switch(mode) 
				{ 
				case MODE_TOKEN: parsing = false; break; 
				default: _token.append(c); break;
				}
			break;
			// A CR ends the token without being kept; skipEmptyLines can leave one in the line.
			case '\r': parsing = false; break;
			case ':': switch(mode) 
				{ 
				// The colon is part of the key: "Host: x" gives "Host:".
				case MODE_KEY: _token.append(c); parsing = false; break; 
				default: _token.append(c); break;
				}
			break;
			default: _token.append(c); break;
			}
		}
	}

	private InputStream _in;
	private StringBuffer _line;
	private boolean _eraseSection;
	private int _idx;
	private StringBuffer _token;
}
