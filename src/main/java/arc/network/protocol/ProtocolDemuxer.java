package arc.network.protocol;

import arc.io.NetworkDataBuffer;
import arc.streams.StreamUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a two-byte protocol id and lets the registered handler read the rest of the message.
 */
public class ProtocolDemuxer {

	public static final int HEADER_SIZE = 128;
	
	private InputStream _is;
	private OutputStream _os;
	private NetworkDataBuffer _db= new NetworkDataBuffer(HEADER_SIZE);
	private ProtocolRegistry _pr;
	private ProtocolStatisticsMonitor _stats;

	public ProtocolDemuxer(InputStream is, OutputStream os, ProtocolRegistry pr, ProtocolStatisticsMonitor stats) {
		_is = is;
		_os = os;
		_pr = pr;
		_stats = stats;
	}
	
	
	/**
	 * Returns false at the end of the stream before a message, or as the handler returns; an
	 * unknown protocol id, a stream that fails or ends inside a message, and a handler's error are
	 * thrown.
	 */
	public boolean readNextMessage() throws Throwable {

		_db.setPosition(0);
		// The buffer holds HEADER_SIZE (128) bytes, and only the first two are filled here.
		int first = _is.read();
		if (first == -1) {
			return false;
		}
		_db.data()[0] = (byte)first;
		StreamUtil.readFully(_is, _db.data(), 1, 1);

		int proto = _db.getUnsignedShort();
		// Rewound so the handler sees the buffer from position 0, with the id bytes still in
		// place.
		_db.setPosition(0);

		
		ProtocolHandler ph = _pr.protocol(proto);
		if (ph == null) {
			throw new ExUnknownProtocol(proto);
		}
		    
		_stats.readingMessage(proto);
		
		return ph.readNextMessage(_is,_os, _db);		
		
	}
}
