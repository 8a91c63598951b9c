package arc.message;

import arc.streams.LongInputStream;

/**
 * One part of a message: its content stream, the character encoding of textual content, and meta data.
 */
public class Packet
{
	/**
	 * @param version the packet format version (1)
	 */
	public Packet(int version,String mimeType,LongInputStream in)
	{
		_in = in;
	}

	public LongInputStream stream() { return _in; }
	/**
	 * The character set of textual content, or null for the default.
	 */
	public void setCharacterEncoding(String encoding) { _encoding = encoding; }
	public void setMeta(Object meta) { _meta = meta; }

	private LongInputStream _in;
	private String _encoding;
	private Object _meta;
}
