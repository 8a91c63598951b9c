package arc.mf.client;

import java.security.KeyStore;

/**
 * Where and how to connect to the server; built by ConnectionSpec and read by RemoteServer.
 */
public class ConnectionDetails {
	final String _host;
	final int _port;
	final TransportType _transport;
	final boolean _allowUntrusted;
	final KeyStore.PrivateKeyEntry _clientKey;
	final long _connectTimeout;

	ConnectionDetails(String host, int port, TransportType transport, boolean allowUntrusted,
			KeyStore.PrivateKeyEntry clientKey, long connectTimeout) {
		_host = host;
		_port = port;
		_transport = transport;
		_allowUntrusted = allowUntrusted;
		_clientKey = clientKey;
		_connectTimeout = connectTimeout;
	}
}
