/*
 * Wraps a ServerSocket so that each accepted socket becomes a TcpNetworkConnection carrying the
 * peer's address and port.
 */
package arc.network.transport.tcp;

import arc.network.transport.DestinationEndPoint;
import arc.network.transport.NetworkConnection;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * A DestinationEndPoint over a (plain or SSL) ServerSocket.
 */
public class TcpDestinationEndPoint implements DestinationEndPoint {
    private ServerSocket _ss;

    public TcpDestinationEndPoint(ServerSocket ss) {
	_ss = ss;
    }

    @Override
    public NetworkConnection accept() throws Throwable {
	// Blocks until a client connects. A close() from another thread makes this throw.
	Socket s = _ss.accept();
	return new TcpNetworkConnection(s, s.getInetAddress(), s.getPort());
    }

    @Override
    public int port() {
	// A socket bound to port 0 reports the port the system picked here.
	return _ss.getLocalPort();
    }

    @Override
    public void close() throws Throwable {
	_ss.close();
    }
}
