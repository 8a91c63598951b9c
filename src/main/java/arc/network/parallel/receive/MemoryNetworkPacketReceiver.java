/*
 * Counts received bytes without keeping any data: each packet adds its size to a running total,
 * and stream closes do nothing. The atomic counters let several threads call it at once.
 */
package arc.network.parallel.receive;

import arc.io.NetworkDataBuffer;
import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.packet.NetworkPacketReceiver;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryNetworkPacketReceiver implements NetworkPacketReceiver {

	private AtomicLong _lastStreamId = new AtomicLong(0);
	private AtomicLong _received = new AtomicLong(0);

	public long totalReceived() { return _received.get();}

	private void received(long size) { _received.addAndGet(size); }

	@Override
	public long openStream(NetworkDataBuffer  db) throws IOException {
		// Ids start at 1 and are never reused; the buffer argument is ignored.
		return _lastStreamId.incrementAndGet();
	}

	@Override
	public void receive(long streamId, NetworkPacket p) throws IOException {
		received(p.size());
	}

	@Override
	public void close(long streamId) throws IOException {
	}

}
