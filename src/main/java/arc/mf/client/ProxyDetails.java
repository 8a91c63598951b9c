package arc.mf.client;

/**
 * An HTTP proxy through which the server is reached. The user may be null when the proxy needs no
 * log-on.
 */
public class ProxyDetails {
	private String _host;
	private int _port;
	private String _user;
	private String _password;

	public ProxyDetails(String host, int port, String user, String password) {
		_host = host;
		_port = port;
		_user = user;
		_password = password;
	}

	public String host() {
		return _host;
	}

	public int port() {
		return _port;
	}

	public String user() {
		return _user;
	}

	public String password() {
		return _password;
	}
}
