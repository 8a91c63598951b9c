package arc.message;

import arc.streams.LongInputStream;

/**
 * One part of a message: a typed stream of content, with its character encoding and meta data.
 */
public class Packet
{
	/**
	 * @param version the packet format version (1)
	 */
	public Packet(int version,String mimeType,LongInputStream in)
	{
		_version = version;
		_mimeType = mimeType;
		_in = in;
	}

	public int version() { return _version; }
	public String mimeType() { return _mimeType; }
	public LongInputStream stream() { return _in; }
	/**
	 * The character set of textual content, or null for the default.
	 */
	public String characterEncoding() { return _encoding; }
	public void setCharacterEncoding(String encoding) { _encoding = encoding; }
	public Object meta() { return _meta; }
	public void setMeta(Object meta) { _meta = meta; }

	private int _version;
	private String _mimeType;
	private LongInputStream _in;
	private String _encoding;
	private Object _meta;
}
