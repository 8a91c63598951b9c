/*
 * A host and port pair, set by the constructor and only read afterwards.
 */
package arc.network.parallel;

/**
 * The address of a receiver.
 */
public class HostAndPort {

	private String _host;
	private int _port;

	public HostAndPort(String host, int port) {
		_host = host;
		_port = port;
	}

	public String host() { return _host; }

	public int port() { return _port; }
}
