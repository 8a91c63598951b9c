package arc.network.parallel.buffer;

import java.io.InterruptedIOException;
import java.util.ArrayDeque;

/**
 * A bounded pool of fixed-size buffers. acquire() blocks while maxNbBuffers are in use, which
 * throttles the memory held by all the connections that share the pool.
 */
public class DataBufferPool {

	private int _bufferSize;
	private int _available;
	private ArrayDeque<byte[]> _free = new ArrayDeque<>();

	public DataBufferPool(int bufferSize, int maxNbBuffers) {
		_bufferSize = bufferSize;
		_available = maxNbBuffers;
	}

	public int bufferSize() { return _bufferSize; }

	public synchronized byte[] acquire() throws InterruptedIOException {
		while (_available == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		_available--;
		byte[] b = _free.poll();
		return (b == null) ? new byte[_bufferSize] : b;
	}

	public synchronized void release(byte[] b) {
		_free.push(b);
		_available++;
		notify();
	}
}
