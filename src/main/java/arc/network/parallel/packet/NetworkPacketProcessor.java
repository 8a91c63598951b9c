package arc.network.parallel.packet;

import arc.io.NetworkDataBuffer;
import arc.network.parallel.buffer.DataBufferPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Reads the frames of one connection of a parallel transfer and hands them to a receiver.
 *
 * Every frame is: u8 type | i64 stream id | i64 offset | i32 length | length bytes (big-endian).
 * OPEN carries the stream's metadata and is answered with an OPEN frame holding the assigned id.
 * DATA carries length bytes of the stream at the offset and is not answered. CLOSE is answered with
 * a CLOSE frame once the receiver has closed the stream. SYNC is answered with SYNC once every
 * earlier frame of the connection has been handed on; the sender uses it as a barrier before the
 * close, since a stream's data travels over other connections than its close.
 */
public class NetworkPacketProcessor {

	public static final int OPEN = 1;
	public static final int DATA = 2;
	public static final int CLOSE = 3;
	public static final int SYNC = 4;

	private DataBufferPool _bp;

	public NetworkPacketProcessor(DataBufferPool bp) throws IOException {
		_bp = bp;
	}

	/**
	 * Returns at the end of the input, between frames.
	 *
	 * @param from the peer's address, named in errors (may be null).
	 */
	public void process(InputStream is, OutputStream os, InetAddress from, NetworkPacketReceiver r) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(is));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(os));
		int type;
		while ((type = in.read()) != -1) {
			long id = in.readLong();
			long offset = in.readLong();
			int len = in.readInt();
			switch (type) {
			case OPEN:
				NetworkDataBuffer db = new NetworkDataBuffer(len);
				in.readFully(db.data(), 0, len);
				reply(out, OPEN, r.openStream(db));
				break;
			case DATA:
				if (len < 0 || len > _bp.bufferSize()) {
					throw new IOException("Packet of " + len + " bytes from " + from + " exceeds the buffer size " + _bp.bufferSize());
				}
				byte[] b = _bp.acquire();
				try {
					in.readFully(b, 0, len);
					r.receive(id, new NetworkPacket(offset, b, len));
				} finally {
					_bp.release(b);
				}
				break;
			case CLOSE:
				r.close(id);
				reply(out, CLOSE, id);
				break;
			case SYNC:
				reply(out, SYNC, id);
				break;
			default:
				throw new IOException("Unknown packet type " + type + " from " + from);
			}
		}
	}

	private static void reply(DataOutputStream out, int type, long id) throws IOException {
		write(out, type, id, 0, null, 0, 0);
		out.flush();
	}

	/**
	 * Writes one frame (not flushed).
	 */
	public static void write(DataOutputStream out, int type, long id, long offset, byte[] b, int off, int len) throws IOException {
		out.writeByte(type);
		out.writeLong(id);
		out.writeLong(offset);
		out.writeInt(len);
		if (len > 0) {
			out.write(b, off, len);
		}
	}

	/**
	 * Reads the answer to a frame of the given type and returns its stream id.
	 */
	public static long readReply(DataInputStream in, int type) throws IOException {
		int t = in.readUnsignedByte();
		long id = in.readLong();
		in.readLong();
		int len = in.readInt();
		if (t != type || len != 0) {
			throw new IOException("Expected a reply of type " + type + ", got type " + t + " with " + len + " bytes");
		}
		return id;
	}
}
