package arc.network.parallel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * Opens plain TCP connections, or TLS ones when an SSLContext is given.
 */
public class TcpNetworkConnector implements NetworkConnector {

	private SSLContext _ctx;
	private int _timeout;

	/**
	 * @param ctx     null for plain TCP.
	 * @param timeout connect timeout in milliseconds, 0 for none.
	 */
	public TcpNetworkConnector(SSLContext ctx, int timeout) {
		_ctx = ctx;
		_timeout = timeout;
	}

	@Override
	public NetworkConnection open(HostAndPort hp) throws IOException {
		final Socket s = (_ctx == null) ? new Socket() : _ctx.getSocketFactory().createSocket();
		try {
			s.connect(new InetSocketAddress(hp.host(), hp.port()), _timeout);
			s.setTcpNoDelay(true);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		return new NetworkConnection() {
			@Override
			public InputStream input() throws IOException { return s.getInputStream(); }

			@Override
			public OutputStream output() throws IOException { return s.getOutputStream(); }

			@Override
			public void close() throws IOException { s.close(); }
		};
	}
}
