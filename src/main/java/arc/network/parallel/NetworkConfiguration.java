package arc.network.parallel;

/**
 * Tuning values shared by both sides of a parallel transfer. The packet size is bufferSize(), so
 * a receiver must be given at least the transmitter's bufferSize().
 */
public class NetworkConfiguration {

	private int _bufferSize;
	private int _maxNbBuffers;
	private int _numberOfChannels;

	/**
	 * @param bufferSize       size in bytes of one packet (and of one receive buffer).
	 * @param maxNbBuffers     packets held in memory at once, on either side.
	 * @param numberOfChannels data channels a transmitter keeps open.
	 */
	public NetworkConfiguration(int bufferSize, int maxNbBuffers, int numberOfChannels) {
		_bufferSize = bufferSize;
		_maxNbBuffers = maxNbBuffers;
		_numberOfChannels = numberOfChannels;
	}

	public int bufferSize() { return _bufferSize; }

	public int maxNbBuffers() { return _maxNbBuffers; }

	public int numberOfChannels() { return _numberOfChannels; }
}
