package arc.network.parallel.packet;

import arc.io.NetworkDataBuffer;

import java.io.IOException;

/**
 * The sink for the life of each stream: opened with its metadata, its packets, and its close.
 * receive() may be called from several connections at once.
 */
public interface NetworkPacketReceiver {

	/**
	 * @return the id that the stream's packets and close will carry.
	 */
	long openStream(NetworkDataBuffer db) throws IOException;

	void receive(long streamId, NetworkPacket p) throws IOException;

	void close(long streamId) throws IOException;
}
