package arc.mf.client;

import arc.identity.LoginIdentity;

/**
 * The log-on of a connection: a domain, user and password, or a token. The application name may be
 * null.
 */
public class AuthenticationDetails {
	private String _app;
	private String _domain;
	private String _user;
	private String _password;
	private String _token;

	public AuthenticationDetails(String app, String token) {
		_app = app;
		_token = token;
	}

	public AuthenticationDetails(String app, String domain, String user, String password) {
		_app = app;
		_domain = domain;
		_user = user;
		_password = password;
	}

	/**
	 * A log-on that sends the domain alone (null when the login method needs none), as a
	 * certificate log-on does: the connection's client certificate names the user.
	 */
	public AuthenticationDetails(String app, String domain, LoginIdentity identity) {
		_app = app;
		_domain = domain;
	}

	public AuthenticationDetails(String app, LoginIdentity identity) {
		this(app, null, identity);
	}

	public String application() {
		return _app;
	}

	public String domain() {
		return _domain;
	}

	/**
	 * Null for a token or an identity log-on.
	 */
	public String userName() {
		return _user;
	}

	public String password() {
		return _password;
	}

	public String token() {
		return _token;
	}
}
