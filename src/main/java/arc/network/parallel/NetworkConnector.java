package arc.network.parallel;

import java.io.IOException;

/**
 * Opens connections to a receiver.
 */
public interface NetworkConnector {

	NetworkConnection open(HostAndPort hp) throws IOException;
}
