package arc.http;

import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;
import arc.streams.UnsizedInputStream;
import arc.utils.KeyValuePair;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request (or, read by a client, a reply head): the request line, the controls and the
 * body, which is read from the connection through content(). Query and form variables, and the
 * file parts of a multipart form, are parsed from the body on first use.
 */
public class HttpRequest extends HttpMessage
{
	public final static String FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	public final static String FORM_MULTIPART = "multipart/form-data";

	/**
	 * @param method and uri are null for a reply
	 * @param ctrls may be null when there are no controls
	 */
	public HttpRequest(int proto,int port,String method,String uri,Version version,List<KeyValuePair> ctrls,HttpInputStream hs)
	{
		super(version,ctrls);
		_method = method;
		_uri = uri;
		_hs = hs;
	}
	/**
	 */
	public String method() { return _method; }
	/**
	 * The decoded URI, with its query.
	 */
	public String uri() { return _uri; }
	/**
	 * The URI without its query.
	 */
	public String path()
	{
		int idx = _uri.indexOf(ARG_DELIMITER);
		return (idx == -1) ? _uri : _uri.substring(0,idx);
	}
	/**
	 * The Content-Length, or -1 when absent.
	 */
	public long contentLength()
	{
		String length = controlValue(CONTROL_CONTENT_LENGTH);
		if(length == null) return -1;
		return Long.parseLong(length.trim());
	}
	/**
	 */
	public String contentType() { return controlValue(CONTROL_CONTENT_TYPE); }
	/**
	 * The character set of the body: the charset parameter of the Content-Type, or null.
	 */
	public String contentEncoding() { return parameter(contentType(),"charset"); }
	/**
	 * The body: Content-Length bytes (none when absent), or the de-chunked body.
	 */
	public LongInputStream content() throws IOException
	{
		if(_content == null)
		{
			if(hasChunkedInput()) _content = new UnsizedInputStream(new ChunkedInputStream(_hs.stream()));
			else _content = new SizedInputStream(_hs.stream(),Math.max(contentLength(),0));
		}
		return _content;
	}
	/**
	 * True when the body is a url-encoded or multipart form.
	 */
	public boolean isAForm()
	{
		String type = contentType();
		if(type == null) return false;
		type = type.toLowerCase();
		return type.startsWith(FORM_URL_ENCODED) || type.startsWith(FORM_MULTIPART);
	}
	/**
	 * The value of a query or form variable, or null. The first of that name wins.
	 */
	public String variableValue(String name) throws Throwable
	{
		parseVariables();
		for(KeyValuePair kvp : _vars) if(kvp.key().equals(name)) return kvp.value();
		return null;
	}
	/**
	 * The number of file parts of a multipart form.
	 */
	public int numberOfFormParts() throws Throwable
	{
		parseVariables();
		return (_form == null) ? 0 : _form.numberOfAttachments();
	}
	/**
	 * The next file part of a multipart form.
	 */
	public LongInputStream next() throws Throwable
	{
		parseVariables();
		return _form.attachment(_partIdx++);
	}
	/**
	 * Closes the form parts and skips what is left of the body, so the connection is ready for the
	 * next request.
	 */
	public void discard() throws Throwable
	{
		if(_form != null) _form.closeAllAttachments();
		if(_method != null) content().transferTo(OutputStream.nullOutputStream());
	}
	//
	// Private methods
	//
	private void parseVariables() throws Throwable
	{
		if(_vars != null) return;
		_vars = new ArrayList<KeyValuePair>();
		int idx = (_uri == null) ? -1 : _uri.indexOf(ARG_DELIMITER);
		if(idx != -1) addVariables(_uri.substring(idx+1),false);
		if(!isAForm()) return;

		String type = contentType();
		if(type.toLowerCase().startsWith(FORM_URL_ENCODED))
		{
			addVariables(new String(content().readAllBytes(),StandardCharsets.ISO_8859_1),true);
			return;
		}
		_form = new MultipartFormInputStream(-1);
		_form.parse(content(),parameter(type,"boundary"),contentLength(),null);
		if(_form.variables() != null) _vars.addAll(_form.variables());
	}

	private void addVariables(String s,boolean decode)
	{
		for(String pair : s.split(String.valueOf(ARG_PAIR_DELIMITER)))
		{
			if(pair.isEmpty()) continue;
			int idx = pair.indexOf('=');
			String name = (idx == -1) ? pair : pair.substring(0,idx);
			String value = (idx == -1) ? "" : pair.substring(idx+1);
			if(decode)
			{
				name = URLDecoder.decode(name,StandardCharsets.UTF_8);
				value = URLDecoder.decode(value,StandardCharsets.UTF_8);
			}
			_vars.add(new KeyValuePair(name,value));
		}
	}

	private static String parameter(String value,String name)
	{
		if(value == null) return null;
		for(String p : value.split(";"))
		{
			int idx = p.indexOf('=');
			if(idx != -1 && p.substring(0,idx).trim().equalsIgnoreCase(name))
			{
				String v = p.substring(idx+1).trim();
				if(v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1,v.length()-1);
				return v;
			}
		}
		return null;
	}
	/**
	 * Reads a chunked body: each chunk is a hex size line, the data and CRLF; a zero size, then the
	 * trailer lines up to an empty one, end it.
	 */
	private static class ChunkedInputStream extends InputStream
	{
		ChunkedInputStream(InputStream in) { _in = in; }

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return (read(b,0,1) == -1) ? -1 : (b[0] & 0xff);
		}

		public int read(byte[] b,int off,int len) throws IOException
		{
			if(_left == 0 && !nextChunk()) return -1;
			int n = _in.read(b,off,(int)Math.min(len,_left));
			if(n == -1) throw new EOFException("Unexpected end of chunked content");
			_left -= n;
			return n;
		}

		private boolean nextChunk() throws IOException
		{
			if(_done) return false;
			StringBuffer line = new StringBuffer();
			if(_started) readLine(line); // the CRLF after the previous chunk
			_started = true;
			readLine(line);
			String size = line.toString();
			int idx = size.indexOf(';');
			if(idx != -1) size = size.substring(0,idx);
			_left = Long.parseLong(size.trim(),16);
			if(_left > 0) return true;
			_done = true;
			while(readLine(line)) ;
			return false;
		}

		private boolean readLine(StringBuffer line) throws IOException
		{
			line.setLength(0);
			try { return HttpInputStream.moveToNextLine(_in,line,true); }
			catch(IOException e) { throw e; }
			catch(Throwable t) { throw new IOException(t); }
		}

		private InputStream _in;
		private long _left;
		private boolean _started, _done;
	}
	//
	// Data members
	//
	private String _method;
	private String _uri;
	private HttpInputStream _hs;
	private LongInputStream _content;
	private List<KeyValuePair> _vars;
	private MultipartFormInputStream _form;
	private int _partIdx;
}
