package arc.network.protocol;

/**
 * Thrown when a message names a protocol id that no handler is registered for.
 */
public class ExUnknownProtocol extends Exception {

	public ExUnknownProtocol(int protocol) {
		super("Unknown protocol: " + protocol);
	}
}
