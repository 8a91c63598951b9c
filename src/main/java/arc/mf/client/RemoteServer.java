package arc.mf.client;

import arc.network.transport.NetworkConnection;
import arc.network.transport.TransportLayer;
import arc.network.transport.tcp.TcpTransportLayer;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

/**
 * A server to connect to, directly or through a tunnel of an HTTP proxy.
 */
public class RemoteServer {

	/**
	 * The server cannot be reached: refused, unknown or not answering in time.
	 */
	public static class ExConnect extends Exception {
		public ExConnect(String host, int port, Throwable cause) {
			super("Cannot establish connection to server " + host + ", port " + port + ": " + cause.getMessage(), cause);
		}
	}

	private ConnectionDetails _cd;
	private ProxyDetails _proxy;

	/**
	 * A server reached over HTTP, or HTTPS when encrypt is set; over TCP/IP when useHttp is not set.
	 */
	public RemoteServer(String host, int port, boolean useHttp, boolean encrypt) {
		this(new ConnectionSpec().setHostName(host).setPort(port)
				.setTransportType(useHttp ? (encrypt ? TransportType.HTTPS : TransportType.HTTP) : TransportType.TCPIP).build());
	}

	public RemoteServer(ConnectionDetails cd) {
		_cd = cd;
	}

	/**
	 * The proxy to connect through, or null to connect directly.
	 */
	public void setProxy(ProxyDetails proxy) {
		_proxy = proxy;
	}

	/**
	 * Opens a connection; it is logged on with Connection.connect.
	 */
	public ServerClient.Connection open() throws Throwable {
		boolean ssl = _cd._transport == TransportType.HTTPS;
		SSLContext sctx = ssl ? SecurityRepositories.sslContext(_cd._allowUntrusted, _cd._clientKey) : null;
		NetworkConnection nc;
		try {
			if (_proxy == null) {
				nc = TcpTransportLayer.INSTANCE.createSource(null, 0, InetAddress.getByName(_cd._host), _cd._port, ssl, sctx,
						_cd._connectTimeout);
			} else {
				nc = TcpTransportLayer.INSTANCE.createSource(null, 0, _cd._host, _cd._port, InetAddress.getByName(_proxy.host()),
						_proxy.port(), _proxy.user(), _proxy.password(), ssl, sctx, _cd._connectTimeout);
			}
		} catch (TransportLayer.ExConnect | ConnectException | NoRouteToHostException | UnknownHostException
				| SocketTimeoutException e) {
			throw new ExConnect(_cd._host, _cd._port, e);
		}
		return new ServerClient.Connection(nc, _cd._transport, _cd._host + ":" + _cd._port);
	}
}
