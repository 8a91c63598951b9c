package arc.network.parallel.channel;

import arc.network.parallel.NetworkConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One logical channel whose connection a subclass opens on demand. The channel frames its
 * connection's streams once opened.
 */
public abstract class NetworkChannel {

	private DataInputStream _in;
	private DataOutputStream _out;

	/**
	 * Returns the channel's connection, connecting first if needed (and then calling opened()).
	 */
	protected abstract NetworkConnection open() throws IOException;

	protected void opened(NetworkConnection nc) throws IOException {
		_in = new DataInputStream(new BufferedInputStream(nc.input()));
		_out = new DataOutputStream(new BufferedOutputStream(nc.output()));
	}

	protected void close() throws IOException {
		_in = null;
		_out = null;
	}

	DataInputStream input() { return _in; }

	DataOutputStream output() { return _out; }
}
