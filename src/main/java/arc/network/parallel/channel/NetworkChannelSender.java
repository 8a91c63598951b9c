package arc.network.parallel.channel;

import arc.network.parallel.packet.NetworkPacketProcessor;

import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the packets queued for one data channel, on its own thread. The channel is connected when
 * the first packet comes. When the sender ends, by stop() or by a failure, it closes the channel and
 * reports terminated(this, error) to the adaptor, which takes the packets it had not written.
 */
public class NetworkChannelSender implements Runnable {

	/**
	 * A data packet to write, or a sync marker (a barrier that the receiver answers).
	 */
	static final class Packet {
		final long _streamId;
		final long _offset;
		final byte[] _data;
		int _attempts;
		private final CountDownLatch _sync;
		private boolean _ok;

		Packet(long streamId, long offset, byte[] data) {
			this(streamId, offset, data, null);
		}

		Packet() {
			this(0, 0, null, new CountDownLatch(1));
		}

		private Packet(long streamId, long offset, byte[] data, CountDownLatch sync) {
			_streamId = streamId;
			_offset = offset;
			_data = data;
			_sync = sync;
		}

		boolean isSync() { return _sync != null; }

		void done(boolean ok) {
			_ok = ok;
			_sync.countDown();
		}

		/**
		 * Waits for a sync marker: true if the receiver answered it.
		 */
		boolean await() throws InterruptedIOException {
			try {
				_sync.await();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			return _ok;
		}
	}

	private static final Packet STOP = new Packet(0, 0, null);

	private NetworkChannelAdaptor _a;
	private NetworkChannel _ch;
	private LinkedBlockingQueue<Packet> _q = new LinkedBlockingQueue<>();
	private Set<Long> _written = new HashSet<>();
	private Packet _current;

	NetworkChannelSender(NetworkChannelAdaptor a, NetworkChannel ch) {
		_a = a;
		_ch = ch;
	}

	void send(Packet p) { _q.add(p); }

	void stop() { _q.add(STOP); }

	/**
	 * After the end: the packets not written (the one being written first).
	 */
	List<Packet> remaining() {
		List<Packet> ps = new ArrayList<>();
		if (_current != null) {
			ps.add(_current);
		}
		_q.drainTo(ps);
		ps.remove(STOP);
		return ps;
	}

	/**
	 * After the end: the streams with data written since the receiver last answered a sync.
	 */
	Set<Long> unconfirmed() { return _written; }

	@Override
	public void run() {
		Throwable error = null;
		boolean connected = false;
		try {
			Packet p;
			while ((p = _q.take()) != STOP) {
				_current = p;
				if (p.isSync() && !connected) {
					// Nothing was written here, so nothing is pending.
					p.done(true);
				} else {
					if (!connected) {
						_ch.open();
						connected = true;
					}
					DataOutputStream out = _ch.output();
					if (p.isSync()) {
						NetworkPacketProcessor.write(out, NetworkPacketProcessor.SYNC, 0, 0, null, 0, 0);
						out.flush();
						NetworkPacketProcessor.readReply(_ch.input(), NetworkPacketProcessor.SYNC);
						_written.clear();
						p.done(true);
					} else {
						NetworkPacketProcessor.write(out, NetworkPacketProcessor.DATA, p._streamId, p._offset, p._data, 0, p._data.length);
						_written.add(p._streamId);
						_a.written();
						if (_q.isEmpty()) {
							out.flush();
						}
					}
				}
				_current = null;
			}
		} catch (Throwable t) {
			error = t;
		}
		try {
			_ch.close();
		} catch (Throwable t) {
		}
		_a.terminated(this, error);
	}
}
