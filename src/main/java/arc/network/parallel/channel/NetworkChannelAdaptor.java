package arc.network.parallel.channel;

import arc.io.NetworkDataBuffer;
import arc.network.parallel.NetworkConfiguration;
import arc.network.parallel.packet.NetworkPacketProcessor;
import arc.network.parallel.packet.NetworkPacketReceiver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * The sending side of parallel streams. A stream is opened and closed over the control channel;
 * its bytes are cut into packets of bufferSize() that go round-robin over the data channels, each
 * written by its NetworkChannelSender. At most maxNbBuffers() packets are queued at once.
 *
 * When a data channel fails it is removed, and its unwritten packets go to the other channels (at
 * most MAX_ATTEMPTS times each). Packets it had already written may not have arrived: closing such
 * a stream fails. The receiver's confirmation of each close goes to the reply receiver.
 */
public class NetworkChannelAdaptor {

	public static final int MAX_ATTEMPTS = 3;

	private NetworkConfiguration _cfg;
	private NetworkPacketReceiver _r;
	private NetworkChannel _control;
	private List<NetworkChannelSender> _senders = new ArrayList<>();
	private List<NetworkChannelSender.Packet> _orphans = new ArrayList<>();
	private Map<Long,Long> _offsets = new HashMap<>();
	private Set<Long> _lost = new HashSet<>();
	private Semaphore _queued;
	private int _next;
	private int _failures;
	private boolean _terminated;

	public NetworkChannelAdaptor(NetworkConfiguration cfg, NetworkPacketReceiver r) throws IOException {
		_cfg = cfg;
		_r = r;
		_queued = new Semaphore(cfg.maxNbBuffers());
	}

	protected synchronized void setControlChannel(NetworkChannel c) throws IOException {
		_control = c;
	}

	protected synchronized void addDataChannel(NetworkChannel c) throws IOException {
		NetworkChannelSender s = new NetworkChannelSender(this, c);
		_senders.add(s);
		for (NetworkChannelSender.Packet p : _orphans) {
			s.send(p);
		}
		_orphans.clear();
		new Thread(s, "Parallel Network Data Channel").start();
	}

	/**
	 * The number of data channels.
	 */
	public synchronized int numberOfChannels() { return _senders.size(); }

	/**
	 * Opens a stream on the receiver, which is given the metadata (the first position() bytes).
	 *
	 * @return the stream id the receiver assigned.
	 */
	public long openStream(NetworkDataBuffer metadata) throws IOException {
		long id = control(NetworkPacketProcessor.OPEN, 0, metadata.data(), metadata.position());
		synchronized (this) {
			_offsets.put(id, 0L);
		}
		return id;
	}

	/**
	 * Queues the bytes for the stream, after the bytes sent before. Blocks while too many packets
	 * are queued.
	 */
	public void send(long streamId, byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, _cfg.bufferSize());
			try {
				_queued.acquire();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			synchronized (this) {
				Long offset = _offsets.get(streamId);
				if (_terminated || offset == null) {
					_queued.release();
					throw new IOException("Stream " + streamId + " is not open");
				}
				_offsets.put(streamId, offset + n);
				dispatch(new NetworkChannelSender.Packet(streamId, offset, Arrays.copyOfRange(b, off, off + n)));
			}
			off += n;
			len -= n;
		}
	}

	/**
	 * Waits until every packet of the stream has reached the receiver, then closes the stream there.
	 * Fails if a data channel failed while holding some of its packets.
	 */
	public void close(long streamId) throws IOException {
		sync();
		synchronized (this) {
			_offsets.remove(streamId);
			if (_lost.remove(streamId)) {
				throw new IOException("Stream " + streamId + ": packets were lost with a failed data channel");
			}
		}
		control(NetworkPacketProcessor.CLOSE, streamId, null, 0);
		_r.close(streamId);
	}

	/**
	 * Ends the transmitter: the data channels write what is queued and close, then the control
	 * channel closes.
	 */
	public void terminate() throws IOException {
		synchronized (this) {
			_terminated = true;
			for (NetworkChannelSender s : _senders) {
				s.stop();
			}
			while (!_senders.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		}
		synchronized (_control) {
			_control.close();
		}
	}

	public synchronized boolean terminated() { return _terminated; }

	/**
	 * Called by a sender when it ends, with the error that ended it (null when stopped).
	 */
	public synchronized void terminated(NetworkChannelSender s, Throwable error) {
		_senders.remove(s);
		if (error != null) {
			_failures++;
			_lost.addAll(s.unconfirmed());
		}
		for (NetworkChannelSender.Packet p : s.remaining()) {
			if (p.isSync()) {
				p.done(false);
			} else if (_terminated || ++p._attempts >= MAX_ATTEMPTS) {
				_lost.add(p._streamId);
				_queued.release();
			} else {
				dispatch(p);
			}
		}
		notifyAll();
	}

	void written() {
		_queued.release();
	}

	private void dispatch(NetworkChannelSender.Packet p) {
		if (_senders.isEmpty()) {
			_orphans.add(p);
		} else {
			_next = (_next + 1) % _senders.size();
			_senders.get(_next).send(p);
		}
	}

	/**
	 * A barrier on every data channel, repeated until a round passes with no channel failing.
	 */
	private void sync() throws IOException {
		for (;;) {
			List<NetworkChannelSender.Packet> marks = new ArrayList<>();
			int failures;
			synchronized (this) {
				if (_senders.isEmpty()) {
					if (_orphans.isEmpty()) {
						return;
					}
					throw new IOException("No data channel to send on");
				}
				failures = _failures;
				for (NetworkChannelSender s : _senders) {
					NetworkChannelSender.Packet m = new NetworkChannelSender.Packet();
					s.send(m);
					marks.add(m);
				}
			}
			boolean ok = true;
			for (NetworkChannelSender.Packet m : marks) {
				ok &= m.await();
			}
			synchronized (this) {
				if (ok && _failures == failures) {
					return;
				}
			}
		}
	}

	private long control(int type, long id, byte[] b, int len) throws IOException {
		synchronized (_control) {
			try {
				_control.open();
				DataOutputStream out = _control.output();
				NetworkPacketProcessor.write(out, type, id, 0, b, 0, len);
				out.flush();
				return NetworkPacketProcessor.readReply(_control.input(), type);
			} catch (IOException e) {
				// The next call connects again.
				_control.close();
				throw e;
			}
		}
	}
}
