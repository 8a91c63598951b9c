package arc.mf.client;

import arc.mf.client.gui.CertificateEntry;
import arc.network.transport.NetworkConnection;

/**
 * Collects the settings of a connection to the server. HTTP and the default connect timeout
 * unless set otherwise.
 */
public class ConnectionSpec {
	private String _host;
	private int _port;
	private TransportType _transport = TransportType.HTTP;
	private boolean _allowUntrusted;
	private CertificateEntry _certificate;
	private long _connectTimeout = NetworkConnection.DEFAULT_CONNECTION_TIMEOUT;

	public ConnectionSpec setHostName(String host) {
		_host = host;
		return this;
	}

	public ConnectionSpec setPort(int port) {
		_port = port;
		return this;
	}

	public ConnectionSpec setTransportType(TransportType transport) {
		_transport = transport;
		return this;
	}

	/**
	 * When set, the certificate of an HTTPS server is not checked.
	 */
	public ConnectionSpec setAllowUntrustedServer(boolean allow) {
		_allowUntrusted = allow;
		return this;
	}

	/**
	 * The key, if any, that identifies the client to an HTTPS server.
	 */
	public ConnectionSpec setCertificateEntry(CertificateEntry certificate) {
		_certificate = certificate;
		return this;
	}

	public ConnectionSpec setConnectTimeout(long millis) {
		_connectTimeout = millis;
		return this;
	}

	public ConnectionDetails build() {
		return new ConnectionDetails(_host, _port, _transport, _allowUntrusted,
				_certificate == null ? null : _certificate.entry(), _connectTimeout);
	}
}
