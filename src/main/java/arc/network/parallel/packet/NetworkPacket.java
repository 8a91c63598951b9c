package arc.network.parallel.packet;

/**
 * One received data packet: size() bytes of data() belong at offset() in the stream. Packets of a
 * stream travel over several connections, so they may arrive in any order; the offset places them.
 * The data is a pooled buffer, valid only during NetworkPacketReceiver.receive().
 */
public class NetworkPacket {

	private long _offset;
	private byte[] _data;
	private int _size;

	public NetworkPacket(long offset, byte[] data, int size) {
		_offset = offset;
		_data = data;
		_size = size;
	}

	public long offset() { return _offset; }

	public byte[] data() { return _data; }

	public int size() { return _size; }
}
