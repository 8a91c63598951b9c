package arc.mf.client.gui;

import arc.dtype.BooleanType;
import arc.exception.FailureInfo;
import arc.exception.ThrowableMapper;
import arc.identity.CertificateIdentity;
import arc.identity.LoginIdentity;
import arc.identity.LoginIdentityProperties;
import arc.mf.client.AuthenticationDetails;
import arc.mf.client.ConnectionDetails;
import arc.mf.client.ConnectionSpec;
import arc.mf.client.ProxyDetails;
import arc.mf.client.RemoteServer;
import arc.mf.client.SecurityRepositories;
import arc.mf.client.ServerClient;
import arc.mf.client.TransportType;
import arc.mf.client.gui.util.PopupManager;
import arc.mf.client.gui.util.SpringUtilities;
import arc.network.NetworkUtil;
import arc.network.secure.IdentityRepository;
import arc.network.secure.SecureIdentity;
import arc.utils.ExceptionReporter;
import arc.utils.ListUtil;
import arc.utils.Predicate;
import arc.utils.RandomId;
import arc.utils.StringUtil;
import arc.utils.Transform;
import arc.utils.Transformer;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlDocWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Modal login dialog whose components are all created by the constructor and kept in fields so
 * that listeners and workers can reshape the panels later. Each layout change ends with
 * defaultDialog().pack(), which packs whatever dialog was registered through setDefaultDialog, so
 * that registration has to happen before any row can be added or removed.
 */
public class LoginDialog extends JDialog {
	private static final long serialVersionUID = -2313748299520341090L;

	//
	// Configurable defaults
	//
	public static final long DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;

	/**
	 * Only TYPE_DOMAIN_USER is compared against in this class: it adds the domain row when the
	 * credential panel is built and steers focus in setLocalFocus. The other values take the same
	 * path as each other.
	 */
	public static final int TYPE_DOMAIN_USER = 1;
	public static final int TYPE_USER = 2;
	public static final int TYPE_TOKEN = 3;
	public static final int TYPE_IDENTITY = 4;

	//
	// Defined Actions
	//
	public static final int ACTION_LOGIN = 1; // Login button
	/**
	 * setAction stores one of these in _action; until it runs, _action keeps its default 0, so
	 * cancelled() is false for a dialog that was never closed.
	 */
	public static final int ACTION_CANCEL = 2; // Cancel button

	//
	// Transport types
	//
	public static final String TRANSPORT_HTTP = "HTTP";
	/**
	 * HTTPS is the only transport for which configureTrustElements enables the Allow Untrusted and
	 * Use Certificates controls, and the only one for which LookupLoginMethods keeps certificate
	 * login methods.
	 */
	public static final String TRANSPORT_HTTPS = "HTTPS";
	public static final String TRANSPORT_TCPIP = "TCP/IP";

	//
	// Defined Properties
	//
	public static final String PROPERTY_SERVER = "login.host";
	public static final String PROPERTY_TRANSPORT = "login.transport";
	public static final String PROPERTY_PORT = "login.port";
	public static final String PROPERTY_COMPRESS = "login.compress";

	/**
	 * Prefix of the display label given to every identity that loadCertificates takes from the
	 * identity repository, as in "Aterm Trust Identity (Alice) ".
	 */
	public static final String ATERM_IDENTITY_ALIAS = "Aterm Trust Identity";

	/**
	 * loadCertificates compares these prefixes with the start of the "os.name" system property to
	 * choose a platform keystore type and provider; on any other OS only repository identities are
	 * listed.
	 */
	private static final String OS_MAC_PREFIX = "Mac";
	private static final String OS_MAC_KEYSTORE_PROVIDER = "Apple";
	private static final String OS_WINDOWS_PREFIX = "Windows";
	private static final String OS_WINDOWS_KEYSTORE_PROVIDER = "SunMSCAPI";
	private static final String OS_SUN_PREFIX = "Java KeyStore";
	/**
	 * The three choices of the certificate source combo box; "All" loads both the repository
	 * identities and the platform keystore entries.
	 */
	private static final String CERT_SOURCE_ATERM = "Aterm";
	private static final String CERT_SOURCE_KEYCHAIN = "Keychain";
	private static final String CERT_SOURCE_ALL = "All";

	/**
	 * An error label whose text starts with one of the four certificate/trust messages here counts
	 * as a certificate error that later trust or transport changes may clear, re-enabling Login.
	 * ERR_CANNOT_ESTABLISH_CONNECTION_TO_SERVER is only searched for inside a lookup's error
	 * summary.
	 */
	static final String ERR_CERT_FAILED_TO_VALIDATE_SERVER = "Failed to validate server certificate.";
	private static final String ERR_CERT_MISSING_X509V3_EXTENSIONS = "Selected certificate cannot be used for login.";
	static final String ERR_CERT_FAILED_TO_VALIDATE_CLIENT = "Server failed to validate client certificate.";
	static final String ERR_CANNOT_ESTABLISH_CONNECTION_TO_SERVER = "Cannot establish connection to server.";
	static final String ERR_CERT_NO_LOCAL_TRUST_INSTALLED = "No local trust certificates installed.";

	//
	// Static Members
	//
	private static LoginDialog _default = null;

	//
	// Private Members
	//
	private int _type;
	/**
	 * Set only by setAction, just before the dialog is disposed.
	 */
	private int _action;
	private JButton _loginButton;

	/**
	 * Application name copied into every AuthenticationDetails that authenticationDetails builds.
	 */
	private String _app;

	// Server server entry
	private JPanel _serverPanel;
	/**
	 * Editable, so it can hold either a history entry's server name or text the user typed.
	 */
	private JComboBox<String> _server;
	private JComboBox<String> _transport;
	private JFormattedTextField _port;
	/**
	 * Sits in the server panel only while Use Certificates is checked; configureCertificateFields
	 * adds and removes it together with its label and the source combo box.
	 */
	private JComboBox<CertificateEntry> _certs;
	private JLabel _certsLabel = new JLabel("Certificate");

	// Login panel
	private JLabel _domainLabel = new JLabel("Domain");
	private JLabel _providerLabel = new JLabel("Provider");
	private JLabel _loginMethodLabel = new JLabel("Login Method");
	private JLabel _userLabel = new JLabel("User");
	private JLabel _passwordLabel = new JLabel("Password");
	private JTextField _domain;
	/**
	 * The most recent provider lookup; a new lookup aborts the previous one so that a slower,
	 * older reply is dropped on the event thread.
	 */
	private LookupDomainProviders _ldp;
	/**
	 * The most recent login method lookup, aborted and replaced in the same way as _ldp.
	 */
	private LookupLoginMethods _llm;
	private JComboBox<LoginMethod> _loginMethods;
	private JComboBox<ProviderEntry> _providers;
	private JTextField _user;
	private JPasswordField _password;
	/**
	 * Grid of label/field pairs that is rebuilt as login methods and providers change.
	 */
	private JPanel _credPanel;
	/**
	 * Must always equal the number of label/field pairs currently in _credPanel, because
	 * makeCompactGrid lays out exactly this many rows of two columns.
	 */
	private int _credPanelRows;

	// Trust Store entry
	private JCheckBox _compressXML;
	/**
	 * Checked state alone is not enough: useProxyServer also needs a non-blank proxy host and
	 * port.
	 */
	private JCheckBox _useProxyServer;
	private JCheckBox _allowUntrustedServer;
	private JLabel _allowUntrustedServerLabel;
	private JCheckBox _useCertificates;
	private JLabel _useCertificatesLabel;
	private JRadioButton _atermTrustStore;
	private JRadioButton _javaTrustStore;
	private JLabel _trustStoreLabel;
	/**
	 * Radio group whose selected button's action command, "ATERM" or "JAVA", is the trust store
	 * value that is returned, saved and restored.
	 */
	ButtonGroup _bg;
	private JComboBox<String> _certsSource;
	private JLabel _certsSourceLabel = new JLabel("From");

	// Proxy Server entry
	private JTextField _proxyServer;
	private JFormattedTextField _proxyServerPort;
	private JTextField _proxyUser;
	private JPasswordField _proxyPassword;
	private JCheckBox _rememberProxyPassword;

	// Logging
	private JTextField _loggingDirectory;
	private JCheckBox _loggingEnabled;

	private JLabel _error;
	private JLabel _capsLock;
	private JLabel _secureStatus;
	/**
	 * Server entries with the most recently used first; entries are matched by server name only,
	 * through ServerEntry.equals.
	 */
	private List<ServerEntry> _history;

	/**
	 * Owner frame over which the dialog is placed; may be null.
	 */
	private JFrame _owner;
	/**
	 * The owner's cursor from before the constructor switched it to a wait cursor; setVisible puts
	 * it back.
	 */
	private Cursor _cursor;

	/**
	 * The modal flag passed to super makes setVisible(true) block until the dialog is disposed. A
	 * failure while building the content is printed and reported, and construction then carries
	 * on.
	 */
	public LoginDialog(int type, JFrame owner, String title, Icon splashIcon, String info) {
		super(owner, true);
		setTitle(title);
		setResizable(false);
		_type = type;

		try {
			getContentPane().add(createContent(splashIcon, info));
		} catch (Throwable t) {
			t.printStackTrace();
			ExceptionReporter.unhandledException(t);
		}

		// Closing the window counts as Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});

		// Moves keyboard focus to the first empty field each time the dialog becomes active.
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				setLocalFocus();
			}
		});

		// Sizes the dialog from the components that exist now; later row changes pack again.
		pack();

		// The wait cursor stays on the owner until setVisible restores _cursor.
		_owner = owner;
		if (owner != null) {
			_cursor = owner.getCursor();
			owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		// Left empty here; loadSettings and saveSettings fill it.
		_history = new LinkedList<ServerEntry>();

		// Needs _password, so it runs after createContent has built the credential fields.
		addCapsLockListener();
	}

	/**
	 * The caps lock warning is refreshed when the password field gains focus and on every key
	 * event in it, and cleared when focus leaves, so it only shows while the password is being
	 * typed.
	 */
	private void addCapsLockListener() {
		_password.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				setCapsLock(isCapsLockOn());
			}

			@Override
			public void focusLost(FocusEvent e) {
				setCapsLock(false);
			}
		});
		_password.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}

			@Override
			public void keyReleased(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}

			@Override
			public void keyTyped(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}
		});
	}

	/**
	 * Toolkit.getLockingKeyState throws UnsupportedOperationException on platforms that cannot
	 * report lock keys; any failure is read as caps lock off.
	 */
	private boolean isCapsLockOn() {
		try {
			return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		} catch (Throwable t) {
			return false;
		}
	}

	/*
	 * Static Methods
	 */
	public static void setDefaultDialog(LoginDialog ld) {
		// The registered dialog is the one that renderCredPanel, setupProviderList and
		// configureCertificateFields pack after they change rows.
		_default = ld;
	}

	/**
	 * Null until setDefaultDialog has been called.
	 */
	public static LoginDialog defaultDialog() {
		return _default;
	}

	/*
	 * Returns the state of action for login
	 */
	public int action() {
		// ACTION_LOGIN or ACTION_CANCEL once the dialog has closed through setAction, otherwise 0.
		return _action;
	}

	public boolean cancelled() {
		return action() == ACTION_CANCEL;
	}

	/**
	 * Built afresh from the current field values on each call, including from worker threads.
	 * port() parses the port text, so blank or non-numeric text throws NumberFormatException, and
	 * transportType throws for an unknown transport; the certificate entry is null when none is
	 * selected.
	 */
	public ConnectionDetails connectionDetails() {
		return new ConnectionSpec().setHostName(server()).setPort(port()).setTransportType(transportType(transport()))
				.setAllowUntrustedServer(allowUntrustedServer()).setCertificateEntry(certificateEntry())
				.setConnectTimeout(connectionTimeout()).build();
	}

	/**
	 * Null unless useProxyServer holds, that is, the box is checked and both the proxy host and
	 * the port are non-blank.
	 */
	public ProxyDetails proxyDetails() {
		return useProxyServer() ? new ProxyDetails(proxyServer(), proxyPort(), proxyUser(), proxyPassword()) : null;
	}

	/**
	 * Two paths. For a selected certificate method the result carries a certificate identity and,
	 * only if the method requires one, the domain. Otherwise it carries domain, user and password,
	 * where the user gets the provider prefix: provider "ldap" and user "alice" give "ldap:alice",
	 * and a provider with no short name gives "[p1]:alice".
	 */
	public AuthenticationDetails authenticationDetails() {
		String user = user();
		String provider = provider();
		if (!StringUtil.isEmptyOrNull(provider)) {
			/*
			 * provider.id can be override by the user
			 */
			if (!user.contains(":")) {
				// A user that already contains a colon, such as "other:alice", keeps its own
				// prefix and is sent unchanged.
				user = provider.concat(":" + user);
			}
		}
		LoginMethod lm = loginMethod();
		// A null method, as when certificates are off or no list was fetched, falls through to
		// credential login.
		if (lm != null && lm.identityType() == LoginIdentity.Type.CERTIFICATE) {
			/*
			 * Create a LoginIdentity for certificate based login and authentication.
			 */
			LoginIdentity li = new CertificateIdentity() {
				@Override
				public String toString() {
					return lm.certificateLabel();
				}

				@Override
				public arc.identity.LoginMethod loginMethod() {
					// Name, label and description come from the selected method; the other members
					// return fixed values (identity type certificate, requiresDomain true,
					// definitions and descriptions from CertificateIdentity, null otherwise), and
					// setLabel does nothing.
					return new arc.identity.LoginMethod() {

						@Override
						public LoginIdentity.Type identityType() {
							return LoginIdentity.Type.CERTIFICATE;
						}

						@Override
						public String name() {
							return lm.name();
						}

						@Override
						public String label() {
							return lm.label();
						}

						@Override
						public void setLabel(String label) {
							// do nothing
						}

						@Override
						public String description() {
							return lm.description();
						}

						@Override
						public boolean requiresDomain() {
							return true;
						}

						@Override
						public LoginIdentityProperties validate(LoginIdentity li, XmlDoc.Element config) throws Throwable {
							return null;
						}

						@Override
						public XmlDocDefinition configurationDefinition() {
							return null;
						}

						@Override
						public XmlDocDefinition identityDefinition() {
							return CertificateIdentity.definition();
						}

						@Override
						public String identityDescription() {
							return CertificateIdentity.description();
						}

						@Override
						public LoginIdentity instantiateIdentity(XmlDoc.Element liDef) throws Throwable {
							return null;
						}

					};
				}

			};
			// Whether the domain is sent depends on the server's requires-domain flag for the
			// method, not on this wrapper's requiresDomain.
			if (lm.requiresDomain()) {
				return new AuthenticationDetails(_app, domain(), li);
			} else {
				return new AuthenticationDetails(_app, li);
			}
		}
		return new AuthenticationDetails(_app, domain(), user, password());
	}

	/*
	 * Retrieves the specified server from the login dialog.
	 */
	public String server() {
		// Returns the combo box's selected item as text, which may be a name typed by the user, or
		// null when there is none.
		Object selected = _server.getSelectedItem();
		if (selected == null) {
			return null;
		}
		return selected.toString();
	}

	/*
	 * Retrieves the specified transport from the login dialog.
	 */
	public String transport() {
		// One of the three TRANSPORT_ strings, since the transport combo box is not editable.
		return (String) _transport.getSelectedItem();
	}

	/*
	 * Returns the port number
	 */
	public int port() {
		// Blank or non-numeric text throws NumberFormatException; callers such as
		// connectionDetails and configureLoginMethod pass that on.
		return Integer.parseInt(_port.getText());
	}

	/**
	 * "Aterm", "Keychain" or "All".
	 */
	public String certificatesSource() {
		return (String) _certsSource.getSelectedItem();
	}

	/**
	 * Null when no certificate is loaded or selected.
	 */
	public CertificateEntry certificateEntry() {
		return (CertificateEntry) _certs.getSelectedItem();
	}

	/**
	 * Null when no certificate is selected.
	 */
	public String certificateAlias() {
		CertificateEntry ce = (CertificateEntry) _certs.getSelectedItem();
		if (ce == null) {
			return null;
		}
		return ce.alias();
	}

	/**
	 * DEFAULT_CONNECTION_TIMEOUT is 10 * 1000, so this always returns 10000, the value
	 * connectionDetails passes to setConnectTimeout.
	 */
	public long connectionTimeout() {
		return DEFAULT_CONNECTION_TIMEOUT;
	}

	/*
	 * Returns the application.
	 */
	public String application() {
		return _app;
	}

	/*
	 * Sets the application.
	 */
	public void setApplication(String app) {
		_app = app;
	}

	/*
	 * Returns the domain
	 */
	public String domain() {
		return _domain.getText();
	}

	/*
	 * Sets the domain
	 */
	public void setDomain(String domain) {
		_domain.setText(domain);
	}

	/**
	 * Leaves the text readable through domain(), so it is still sent with the login.
	 */
	public void disableDomain() {
		_domain.setEnabled(false);
	}

	/**
	 * Only hides the field; it stays a child of the credential panel, so the row counting that
	 * checks getParent is unaffected.
	 */
	public void removeDomain() {
		_domain.setVisible(false);
	}

	/*
	 * Returns the user.
	 */
	public String user() {
		return _user.getText();
	}

	/**
	 * Returns the provider's short name, which may carry a route prefix added by ProviderEntry, or
	 * "[id]" when the short name is blank; for example id "p1" gives "[p1]". Returns null when no
	 * provider is listed.
	 */
	public String provider() {
		ProviderEntry pe = (ProviderEntry) _providers.getSelectedItem();
		if (pe != null) {
			if (StringUtil.hasValue(pe.shortname())) {
				return pe.shortname();
			}
			return "[" + pe.id() + "]";
		}
		return null;
	}

	/**
	 * Null when the login method list is empty, which every caller treats as credential login.
	 */
	public LoginMethod loginMethod() {
		return (LoginMethod) _loginMethods.getSelectedItem();
	}

	/*
	 * Returns the password.
	 */
	public String password() {
		// Builds a new String from the field's character array on each call.
		return new String(_password.getPassword());
	}

	/*
	 * Returns the compress XML setting
	 */
	public boolean compressXML() {
		return _compressXML.isSelected();
	}

	/*
	 * Returns true if the proxy is selected and a server/port has been entered
	 */
	public boolean useProxyServer() {
		// Checks the box first, then the host, then the port; the port text is only parsed when a
		// host is present.
		if (!_useProxyServer.isSelected()) {
			return false;
		}
		if (proxyServer() == null) {
			return false;
		}
		if (proxyPort() == -1) {
			return false;
		}
		return true;
	}

	/*
	 * Returns true if certificates are allowed
	 */
	public boolean useCertificates() {
		return _useCertificates.isSelected();
	}

	/*
	 * Returns true if untrusted server is allowed
	 */
	public boolean allowUntrustedServer() {
		return _allowUntrustedServer.isSelected();
	}

	/*
	 * Returns trust store type
	 */
	public String trustStore() {
		// The Aterm button is created selected, so the group has a selection from the start.
		return _bg.getSelection().getActionCommand();
	}

	/*
	 * Retrieves the proxy server or null.
	 */
	public String proxyServer() {
		// Surrounding whitespace is trimmed, so a host of only spaces reads as null.
		String ps = _proxyServer.getText().trim();
		if (ps.length() == 0)
			return null;
		return ps;
	}

	/*
	 * Retrieves the proxy server port or -1.
	 */
	public int proxyPort() {
		// A non-blank but non-numeric value throws NumberFormatException.
		String pp = _proxyServerPort.getText().trim();
		if (pp.length() == 0)
			return -1;
		return Integer.parseInt(pp);
	}

	/*
	 * Retrieves the proxy user or null
	 */
	public String proxyUser() {
		// Blank text reads as null, so no user is sent to the proxy.
		String pu = _proxyUser.getText().trim();
		if (pu.length() == 0)
			return null;
		return pu;
	}

	/*
	 * Retrieves the proxy password
	 */
	public String proxyPassword() {
		// Never null; an empty field gives an empty string.
		return new String(_proxyPassword.getPassword());
	}

	/**
	 * Return true if the password should be stored.
	 */
	public boolean rememberProxyPassword() {
		// Decides only whether saveSettings writes the proxy password into the local properties.
		return _rememberProxyPassword.isSelected();
	}

	public void setLoggingEnabled(boolean state) {
		_loggingEnabled.setSelected(state);
	}

	public boolean loggingEnabled() {
		return _loggingEnabled.isSelected();
	}

	/**
	 * A null directory leaves the current text unchanged.
	 */
	public void setLoggingDir(File dir) {
		if (dir != null) {
			_loggingDirectory.setText(dir.getAbsolutePath());
		}
	}

	/**
	 * Null for an empty field; otherwise the text is taken as a path with no check that it exists.
	 */
	public File loggingDir() {
		if (_loggingDirectory.getText() == null || _loggingDirectory.getText().length() == 0) {
			return null;
		}
		return new File(_loggingDirectory.getText());
	}

	/**
	 * Places the dialog over its owner, makes Login the button that Enter presses, and clears any
	 * earlier password. Because the dialog is modal, super.setVisible(true) blocks until dispose,
	 * so the error clearing and the cursor restore after it run once the dialog has closed.
	 */
	@Override
	public void setVisible(boolean show) {
		PopupManager.placeOver(_owner, this, 4);
		getRootPane().setDefaultButton(_loginButton);
		_password.setText("");
		super.setVisible(show);
		_error.setText("");
		_error.setToolTipText("");

		if (_owner != null) {
			_owner.setCursor(_cursor);
		}
	}

	/**
	 * Fills the logging tab from LoggingSettings, overwriting anything typed.
	 */
	public void setLoggingState() throws Throwable {
		setLoggingDir(LoggingSettings.directory());
		setLoggingEnabled(LoggingSettings.enabled());
	}

	/**
	 * With both domain and user filled, focus goes to the password. In a domain-user dialog an
	 * empty domain takes focus, otherwise the user field does; other dialog types always focus the
	 * user field.
	 */
	private void setLocalFocus() {
		String d = domain();
		String u = user();
		// Assumes domain() and user() are non-null, which holds because they read text fields.
		if ((d.length() > 0) && (u.length() > 0)) {
			_password.requestFocusInWindow();
		} else {

			if (_type == TYPE_DOMAIN_USER) {
				if (_error.getText() == null) {
					_domain.requestFocusInWindow();
				} else {
					if (_domain.getText().length() == 0) {
						_domain.requestFocusInWindow();
					} else {
						_user.requestFocusInWindow();
					}
				}
			} else {
				_user.requestFocusInWindow();
			}
		}
	}

	/**
	 * Disposing ends the blocking modal setVisible call in the caller.
	 */
	public void dispose() {
		super.dispose();
	}

	/**
	 * The text is set to empty rather than hiding the label, so the error area keeps its layout.
	 */
	public void setCapsLock(boolean cl) {
		if (cl) {
			_capsLock.setText("CAPS LOCK ON");
		} else {
			_capsLock.setText("");
		}
	}

	/**
	 * The summary shown in the error label, which the certificate checks test by prefix.
	 */
	public String error() {
		return _error.getText();
	}

	/**
	 * Clears the tooltip too, so no detail from an older failure remains.
	 */
	public void clearError() {
		_error.setText("");
		_error.setToolTipText("");
	}

	/**
	 * The summary goes in the label and the full description in its tooltip. A null description
	 * leaves the previous tooltip in place.
	 */
	public void displayFailure(FailureInfo info) {
		_error.setText(info.summary());

		String desc = info.fullDescription();
		if (desc != null) {

			String tt;
			// Descriptions longer than 30 characters are wrapped in 200-pixel-wide HTML with each
			// newline turned into <br/>; a 31-character description is wrapped, a 30-character one
			// is shown as plain text.
			if (desc.length() > 30) {
				tt = "<html><p style=\"width: 200px\">" + desc.replaceAll("\n", "<br/>") + "</p></html>";
			} else {
				tt = desc;
			}
			_error.setToolTipText(tt);

		}

	}

	/*
	 * Displays the specified error.
	 */
	public void displayError(String error) {
		// Wraps the message in a FailureInfo, so its summary and description come from that class.
		displayFailure(new FailureInfo(error));
	}

	/**
	 * Loads certificates from the selected source first, then rebuilds the history and the fields
	 * from the "login" element. With no properties or no login element, the history gets one
	 * default loopback HTTP entry on port 80, and the method returns before the proxy, logging and
	 * trust store values are touched.
	 */
	public void loadSettings() throws Throwable {

		/*
		 * load certificates from the selected source
		 */
		loadCertificates();

		// The properties are looked up a second time when the login child is fetched.
		XmlDoc.Element xe = LocalProperties.properties();
		if (xe != null) {
			xe = LocalProperties.properties().element("login");
		}
		if (xe == null) {
			ServerEntry entry = createDefaultServerEntry();
			_history.add(entry);
			_server.addItem(entry.server);
			return;
		}

		// Replaces any history from an earlier load or save.
		_history.clear();
		_server.removeAllItems();
		// With no server elements at all, both the history and the server combo box stay empty.
		Collection<XmlDoc.Element> servers = xe.elements("server");
		if (servers != null) {
			boolean first = true;
			Iterator<XmlDoc.Element> it = servers.iterator();
			while (it.hasNext()) {
				XmlDoc.Element se = it.next();
				ServerEntry entry = readServerEntry(se);
				_history.add(entry);
				_server.addItem(entry.server);
				// Only the first (most recent) entry's settings are applied to the fields; the
				// rest only supply names for the combo box.
				if (first) {
					first = false;
					// The transport must be set before the port, because the transport listener
					// overwrites the port with 80, 443 or 1967.
					_transport.setSelectedItem(entry.transport);
					_port.setText(entry.port);
					_compressXML.setSelected(entry.compress);
					_useProxyServer.setSelected(entry.useProxyServer);
					
					configureTrustElements(entry.transport, entry.alwaysTrustServer, entry.useCertificates, entry.trustStore);
				}
			}
			// Still true here only when the login element had an empty server list, so a default
			// entry is added instead.
			if (first) {
				ServerEntry entry = createDefaultServerEntry();
				_history.add(entry);
				_server.addItem(entry.server);
			}
			// Selecting the first entry lets the server combo box listener apply that entry's
			// settings.
			_server.setSelectedIndex(0);
		}
		// Each proxy value is only written when present, so missing entries leave the fields as
		// they are.
		String proxyServer = xe.value("proxy/server");
		if (proxyServer != null) {
			_proxyServer.setText(proxyServer);
		}
		String proxyPort = xe.value("proxy/port");
		if (proxyPort != null) {
			_proxyServerPort.setText(proxyPort);
		}
		String proxyUser = xe.value("proxy/user");
		if (proxyUser != null) {
			_proxyUser.setText(proxyUser);
		}

		// A stored password means it was saved with Remember Password set, so the box is checked
		// again.
		String proxyPassword = xe.value("proxy/password");
		if (proxyPassword != null) {
			_proxyPassword.setText(proxyPassword);
			_rememberProxyPassword.setSelected(true);
		}

		// LoggingSettings is asked for the directory twice; the enabled flag is only restored when
		// a directory exists.
		if (LoggingSettings.directory() != null) {
			_loggingDirectory.setText(LoggingSettings.directory().getAbsolutePath());
			_loggingEnabled.setSelected(LoggingSettings.enabled());
		}

		// Uses the value found at path server/trustStore, which decides the Aterm or Java radio
		// button.
		setTrustStoreRadioButton(_bg, xe.value("server/trustStore"));
	}

	/**
	 * Selects the button whose action command equals trustStore ignoring case, so "aterm" matches
	 * "ATERM". An unmatched value leaves the current selection. Selecting a button fires its
	 * listener, which loads that trust repository and re-enables Login.
	 */
	public void setTrustStoreRadioButton(ButtonGroup buttonGroup, String trustStore) {
		Enumeration<AbstractButton> buttons = buttonGroup.getElements();
		while (buttons.hasMoreElements()) {
			AbstractButton button = buttons.nextElement();
			// Every button is checked; at most one can match because the commands differ.
			if (StringUtil.equalsIgnoreCase(button.getActionCommand(), trustStore)) {
				button.setSelected(true);
			}
		}
	}

	/**
	 * Empties the certificate combo box and refills it. Repository identities are listed whenever
	 * the source is Aterm or All, even with Use Certificates off; platform keystore entries are
	 * listed only with Use Certificates on and a source of Keychain or All. The first item added
	 * becomes selected, which runs the _certs listener and may start a login method lookup.
	 */
	private void loadCertificates() {
		_certs.removeAllItems();
		String cs = certificatesSource();
		if (StringUtil.equals(cs, CERT_SOURCE_ALL) || StringUtil.equals(cs, CERT_SOURCE_ATERM)) {
			IdentityRepository ir = SecurityRepositories.identityRepository();
			if (!ir.isEmpty()) {
				Collection<SecureIdentity> ids = ir.identities();
				Iterator<SecureIdentity> it = ids.iterator();
				while (it.hasNext()) {
					SecureIdentity si = it.next();
					// Shortens the subject DN to its CN value: "CN=Alice, O=Org" becomes "Alice".
					// A CN with no ", " after it, such as "O=Org, CN=Alice", leaves the whole DN
					// as the label.
					String id = si.certificate().getSubjectDN().toString();
					int start = id.indexOf("CN=");
					if (start >= 0) {
						int end = id.indexOf(", ", start);
						if (end >= 0) {
							id = id.substring(start + 3, end);
						}
					}
					// The repository id is the alias; the keystore type is null because the entry
					// does not come from a KeyStore.
					_certs.addItem(
							new CertificateEntry(si.id(), ATERM_IDENTITY_ALIAS + " (" + id + ") ", null, new KeyStore.PrivateKeyEntry(
									(PrivateKey) si.key(), si.certificateChain())));
				}
			}
		}

		// Reads the checkbox state at the time of the call, so the result differs before and after
		// the box is toggled.
		if (useCertificates()) {
			if (StringUtil.equals(cs, CERT_SOURCE_ALL) || StringUtil.equals(cs, CERT_SOURCE_KEYCHAIN)) {
				try {
					KeyStore ks = null;
					String keyStoreType = null;
					// A missing os.name or a prefix other than Mac or Windows leaves ks null, so
					// no keystore entries are added.
					if (StringUtil.startsWith(System.getProperty("os.name"), OS_MAC_PREFIX)) {
						keyStoreType = "KeychainStore";
						ks = KeyStore.getInstance(keyStoreType, OS_MAC_KEYSTORE_PROVIDER);
					} else if (StringUtil.startsWith(System.getProperty("os.name"), OS_WINDOWS_PREFIX)) {
						keyStoreType = "Windows-My";
						ks = KeyStore.getInstance(keyStoreType, OS_WINDOWS_KEYSTORE_PROVIDER);
					}
					if (ks != null) {
						// Platform keystores are loaded with no stream and no password.
						ks.load(null, null);
						Enumeration<String> e = ks.aliases();
						while (e.hasMoreElements()) {
							String alias = e.nextElement();
							// Only entries that hold a private key are usable for client
							// authentication; certificate-only entries are skipped.
							if (ks.isKeyEntry(alias)) {
								// A freshly generated random string is passed as the key password;
								// entries that return a null key are left out.
								Key k = ks.getKey(alias, RandomId.generateCharacters(16, 24, true));
								if (k != null) {
									_certs.addItem(new CertificateEntry(alias, alias, keyStoreType,
											new KeyStore.PrivateKeyEntry((PrivateKey) k, ks.getCertificateChain(alias))));
								}
							}
						}
					}
				} catch (NoSuchProviderException e) {
					// Failures are only printed, and entries added before the failure stay in the
					// combo box.
					System.err.println("Failed to locate a server keystore");
				} catch (Throwable t) {
					System.err.println("Failed to load certificates: " + t.getMessage());
				}
			}
		}
	}

	/**
	 * Moves the current server to the front of the history, writes at most 20 entries plus the
	 * proxy settings into a cleared login element, saves the local properties and then updates the
	 * logging settings. With no local properties it returns and saves nothing.
	 */
	public void saveSettings() throws Throwable {
		XmlDoc.Element xe = LocalProperties.properties();
		if (xe == null) {
			return;
		}
		// A missing login element is created and attached before being filled.
		xe = xe.element("login");
		if (xe == null) {
			xe = new XmlDoc.Element("login");
			LocalProperties.properties().add(xe);
		}
		// Clears earlier server and proxy children so that only the entries written below remain.
		xe.clear();

		// An empty server text is replaced by this machine's host name.
		String current = (String) _server.getSelectedItem();
		if (current.length() == 0) {
			current = InetAddress.getLocalHost().getHostName();
		}
		// Captures the current field values, including the trust store choice, as the new history
		// entry.
		ServerEntry entry = new ServerEntry(current, _transport.getSelectedItem().toString(), _port.getText(), _compressXML.isSelected(),
				_useProxyServer.isSelected(), _allowUntrustedServer.isSelected(), useCertificates(), trustStore());
		// remove matches by server name, so an older entry for the same host is dropped and its
		// settings are replaced by the current ones.
		_history.remove(entry);
		// Placing the entry at index 0 makes it the one loadSettings applies to the fields next
		// time.
		_history.add(0, entry);
		// Rebuilding the combo box selects its first item, which is the entry just saved, so the
		// fields it fires into keep their current values.
		_server.removeAllItems();
		Iterator<ServerEntry> it = _history.iterator();
		while (it.hasNext()) {
			entry = it.next();
			_server.addItem(entry.server);
		}
		// With 25 entries in the history only the first 20 are written, so the 5 oldest are gone
		// after the next loadSettings; the in-memory history still keeps all 25.
		int count = 0;
		int maxCount = 20;
		for (int i = 0; i < _history.size(); i++) {
			entry = _history.get(i);
			writeServerEntry(entry, xe);
			if (++count == maxCount) {
				break;
			}
		}

		// Always written, even when empty, so an empty proxy element replaces the old one.
		XmlDoc.Element pe = new XmlDoc.Element("proxy");
		if (proxyServer() != null)
			pe.add(new XmlDoc.Element("server", proxyServer()));

		if (proxyPort() != -1)
			pe.add(new XmlDoc.Element("port", String.valueOf(proxyPort())));

		if (proxyUser() != null)
			pe.add(new XmlDoc.Element("user", proxyUser()));

		// The password is written only with Remember Password set; proxyPassword() is never null,
		// so an empty password can still be written.
		if (rememberProxyPassword() && (proxyPassword() != null))
			pe.add(new XmlDoc.Element("password", proxyPassword()));

		xe.add(pe);

		// Written before the logging settings, so a failure in LoggingSettings does not lose the
		// login history.
		LocalProperties.save();

		if (_loggingDirectory.getText().length() > 0) {
		}

		// A blank directory is passed on as null.
		LoggingSettings.setDirectory(loggingDir(), loggingEnabled());

	}

	/**
	 * Sets the trust controls for a transport. HTTPS enables Allow Untrusted and Use Certificates
	 * with the given values; any other transport disables and unchecks both and shows NOT
	 * ENCRYPTED. Changing a checkbox here fires its own listener, which for Allow Untrusted calls
	 * this method again; the second call sets the same values and so fires no further event.
	 */
	private void configureTrustElements(String transport, boolean alwaysTrustServer, boolean useCertificates,
			String trustStore) {
		String status;
		boolean atsSelected;
		boolean ucSelected;
		boolean enabled;
		String tip;
		// Only HTTPS reaches the branch that honours the given flags.
		if (TRANSPORT_HTTPS.equals(transport)) {
			enabled = true;
			atsSelected = alwaysTrustServer;
			ucSelected = useCertificates;
			// Allowing an untrusted server shows a warning in the status label and clears any
			// certificate/trust error, since those errors no longer block the connection.
			if (alwaysTrustServer) {
				status = "ALLOWING UNTRUSTED SERVER";
				tip = "<html>Someone could impersonate the server and steal your sensitive information.<br/>Deselect <i>Allow Untrusted</i> and install the certificate from the server to secure this connection.</html>";
				String error = error();
				// Matches by prefix, so an error with added detail after the message text is still
				// recognised.
				if (StringUtil.startsWith(error, ERR_CERT_FAILED_TO_VALIDATE_CLIENT)
						|| StringUtil.startsWith(error, ERR_CERT_MISSING_X509V3_EXTENSIONS)
						|| StringUtil.startsWith(error, ERR_CERT_FAILED_TO_VALIDATE_SERVER)
						|| StringUtil.startsWith(error, ERR_CERT_NO_LOCAL_TRUST_INSTALLED)) {
					clearError();
					_loginButton.setEnabled(true);
				}
			} else {
				status = "";
				tip = "";
			}
		} else {
			// Non-HTTPS transports force both flags off whatever was passed, which also removes
			// the certificate rows through the Use Certificates listener.
			enabled = false;
			atsSelected = false;
			ucSelected = false;
			status = "NOT ENCRYPTED";
			tip = "<html>Someone could steal your sensitive information.<br/>Select HTTPS transport to secure this connection.</html>";
		}
		
		_allowUntrustedServerLabel.setEnabled(enabled);
		_allowUntrustedServer.setEnabled(enabled);
		// setSelected only fires an event when the state actually changes.
		_allowUntrustedServer.setSelected(atsSelected);
		_secureStatus.setText(status);
		_secureStatus.setToolTipText(tip);

		_useCertificatesLabel.setEnabled(enabled);
		_useCertificates.setEnabled(enabled);
		_useCertificates.setSelected(ucSelected);
		
		// The trust store radio choice is applied for every transport, although the trust controls
		// only matter for HTTPS.
		setTrustStoreRadioButton(_bg, trustStore);
	}

	/**
	 * Keeps the login method list in step with the connection settings. With certificates off, it
	 * cancels any running lookup, clears certificate errors and shows the credential fields. With
	 * certificates on it starts a new lookup only when the current settings differ from those a
	 * listed method was fetched under.
	 */
	private void configureLoginMethod() {
		// Certificate-free login needs no server round trip here; the credential fields are shown
		// directly.
		if (!useCertificates()) {
			// A lookup still running was started for certificates and is stale now.
			if (_llm != null) {
				_llm.abort();
			}
			// Such errors only concern certificate login, so they are cleared once certificates
			// are off.
			String error = error();
			if (StringUtil.startsWith(error, ERR_CERT_FAILED_TO_VALIDATE_CLIENT)
					|| StringUtil.startsWith(error, ERR_CERT_MISSING_X509V3_EXTENSIONS)
					|| StringUtil.startsWith(error, ERR_CERT_FAILED_TO_VALIDATE_SERVER)
					|| StringUtil.startsWith(error, ERR_CERT_NO_LOCAL_TRUST_INSTALLED)) {
				clearError();
				_loginButton.setEnabled(true);
			}
			/*
			 * render credential login method
			 */
			renderCredPanel(null);
			return;
		}
		// The selected method carries the settings it was fetched under, so it doubles as a cache
		// key.
		LoginMethod lm = loginMethod();
		String server = server();
		CertificateEntry ce = certificateEntry();
		// Nothing can be looked up without a server name, and the current list is left as it is.
		if (StringUtil.isEmptyOrNull(server)) {
			return;
		}
		// Any change of server, certificate alias, transport, port or Allow Untrusted means a new
		// lookup; for example moving from port 443 to 8443 on the same host makes lm.port()
		// differ. A missing certificate is compared as "", the same value
		// LoginMethod.certificateAlias gives.
		if ((lm == null) || (!StringUtil.equals(lm.server(), server))
				|| (!StringUtil.equals(lm.certificateAlias(), ce == null ? "" : ce.alias()))
				|| (!StringUtil.equals(lm.transport(), transport())) || (lm.port() != port())
				|| (lm.allowUntrustedServer() != allowUntrustedServer())) {
			_loginMethods.removeAllItems();

			if (_llm != null) {
				_llm.abort();
			}
			// The worker reads the dialog's fields from its own thread and posts results back with
			// invokeLater.
			_llm = new LookupLoginMethods(this);
			Thread pt = new Thread(_llm);
			pt.start();
			return;
		}
	}

	/**
	 * Maps the three transport labels to TransportType; any other string throws a
	 * RuntimeException.
	 */
	private TransportType transportType(String type) {
		if (TRANSPORT_HTTP.equals(type)) {
			return TransportType.HTTP;
		} else if (TRANSPORT_HTTPS.equals(type)) {
			return TransportType.HTTPS;
		} else if (TRANSPORT_TCPIP.equals(type)) {
			return TransportType.TCPIP;
		} else {
			throw new RuntimeException("Unknown TransportType for " + type);
		}
	}

	/**
	 * The default entry is the loopback host's canonical name with HTTP on port 80, all flags off
	 * and the Aterm trust store.
	 */
	private ServerEntry createDefaultServerEntry() throws Throwable {
		return new ServerEntry(NetworkUtil.loopbackAddress().getCanonicalHostName(), TRANSPORT_HTTP, "80", false, false, false, false, "ATERM");
	}

	/**
	 * Missing boolean elements read as false; missing string elements come back null and are
	 * stored as such.
	 */
	private ServerEntry readServerEntry(XmlDoc.Element element) throws Throwable {
		String address = element.value("address");
		String transport = element.value("transport");
		String port = element.value("port");
		// The element names here must match those written by writeServerEntry.
		boolean compress = element.booleanValue("compress", false);
		boolean useProxyServer = element.booleanValue("useProxyServer", false);
		boolean alwaysTrustServer = element.booleanValue("alwaysTrustServer", false);
		boolean useCertificates = element.booleanValue("useCertificates", false);
		String trustStore = element.value("trustStore");
		return new ServerEntry(address, transport, port, compress, useProxyServer, alwaysTrustServer, useCertificates, trustStore);
	}

	/**
	 * Writes the server name under "address", the name readServerEntry reads it back from;
	 * booleans are written through BooleanType.toString.
	 */
	private void writeServerEntry(ServerEntry entry, XmlDoc.Element xe) {
		XmlDoc.Element se = new XmlDoc.Element("server");
		se.add(new XmlDoc.Element("address", entry.server));
		se.add(new XmlDoc.Element("transport", entry.transport));
		se.add(new XmlDoc.Element("port", entry.port));
		se.add(new XmlDoc.Element("compress", BooleanType.toString(entry.compress)));
		se.add(new XmlDoc.Element("useProxyServer", BooleanType.toString(entry.useProxyServer)));
		se.add(new XmlDoc.Element("alwaysTrustServer", BooleanType.toString(entry.alwaysTrustServer)));
		se.add(new XmlDoc.Element("useCertificates", BooleanType.toString(entry.useCertificates)));
		se.add(new XmlDoc.Element("trustStore", entry.trustStore));
		xe.add(se);
	}

	/**
	 * Immutable snapshot of one server's connection settings as they were saved.
	 */
	private static class ServerEntry {

		public final String server;
		public final String transport;
		public final String port;
		public final boolean compress;
		public final boolean useProxyServer;
		public final boolean alwaysTrustServer;
		public final boolean useCertificates;
		public final String trustStore;

		public ServerEntry(String server, String transport, String port, boolean compress, boolean useProxyServer,
				boolean alwaysTrustServer, boolean useCertificates, String trustStore) {
			this.server = server;
			this.transport = transport;
			this.port = port;
			this.compress = compress;
			this.useProxyServer = useProxyServer;
			this.alwaysTrustServer = alwaysTrustServer;
			this.useCertificates = useCertificates;
			this.trustStore = trustStore;
		}

		/*
		 * Returns the server name.
		 */
		public String toString() {
			return server;
		}

		/**
		 * Compares server names only, and also accepts a plain String, which lets
		 * serverEntry(name) look entries up by name and lets _history.remove drop any entry for
		 * the same host.
		 */
		public boolean equals(Object o) {
			if (o instanceof String) {
				String os = (String) o;
				return server.equals(os);
			} else {
				ServerEntry se = (ServerEntry) o;
				return se.server.equals(server);
			}
		}

	} // ServerEntry

	/*
	 * This class represents the login method entry retrieved from a server.
	 */
	private static class LoginMethod {

		/**
		 * The first five fields come from a method element returned by the server; the last five
		 * record the server, certificate, transport, port and Allow Untrusted values that were
		 * current when the list was fetched, for configureLoginMethod to compare.
		 */
		public final String _name;
		public final LoginIdentity.Type _identityType;
		public final String _label;
		public final String _description;
		public final boolean _requiresDomain;
		public final boolean _allowUntrusted;
		public final String _server;
		public final CertificateEntry _ce;
		public final String _transport;
		public final int _port;

		/**
		 * The method's name is the element's own value; identity-type, label, requires-domain and
		 * description are child elements.
		 */
		public LoginMethod(XmlDoc.Element e, String server, CertificateEntry ce, String transport, int port, boolean allowUntrusted)
				throws Throwable {
			_name = e.value();
			_identityType = LoginIdentity.Type.fromString(e.stringValue("identity-type"));
			_label = e.stringValue("label");
			_requiresDomain = e.booleanValue("requires-domain");
			_description = e.stringValue("description");
			_server = server;
			_ce = ce;
			_transport = transport;
			_port = port;
			_allowUntrusted = allowUntrusted;
		}

		public int port() {
			return _port;
		}

		public String transport() {
			return _transport;
		}

		/**
		 * "" when there is no certificate, matching the ce == null ? "" comparison in
		 * configureLoginMethod.
		 */
		public String certificateAlias() {
			return _ce == null ? "" : _ce.alias();
		}

		public String certificateLabel() {
			return _ce == null ? "" : _ce.toString();
		}

		public String toString() {
			return _name;
		}

		public String name() {
			return _name;
		}

		public String label() {
			return _label;
		}

		public LoginIdentity.Type identityType() {
			return _identityType;
		}

		public boolean requiresDomain() {
			return _requiresDomain;
		}

		public String description() {
			return _description;
		}

		public String server() {
			return _server;
		}

		public boolean allowUntrustedServer() {
			return _allowUntrusted;
		}

		/**
		 * Equal by name only, and also equal to a String holding that name; null only equals a
		 * method whose name is null.
		 */
		public boolean equals(Object o) {
			if (o == null) {
				if (_name == null) {
					return true;
				}
				return false;
			} else if (o instanceof String) {
				String os = (String) o;
				return StringUtil.equals(_name, os);
			} else {
				LoginMethod se = (LoginMethod) o;
				return StringUtil.equals(_name, se.name());
			}
		}

	} // LoginMethod

	/*
	 * This class represents the identity provider entry retrieved from a
	 * domain.
	 */
	private static class ProviderEntry {

		public final String _id;
		public final String _label;
		public final String _description;
		public final String _shortname;

		/**
		 * The short name gets the route as a prefix when both are present: route "r1" and short
		 * name "ldap" give "r1/ldap", or "r1-true/ldap" when externally-unique-identities is true.
		 * Without a route the short name is kept as is, possibly null.
		 */
		public ProviderEntry(XmlDoc.Element e) throws Throwable {
			_id = e.stringValue("@id");
			_label = e.stringValue("label", _id);
			_description = e.stringValue("description", _label);
			String shortName = e.value("shortname");
			String route = e.value("@route");
			if (route != null && shortName != null) {
				if (e.booleanValue("externally-unique-identities", false)) {
					shortName = route + "-true/" + shortName;
				} else {
					shortName = route + "/" + shortName;
				}
			}
			_shortname = shortName;
		}

		public String toString() {
			return _label;
		}

		public String id() {
			return _id;
		}

		public String shortname() {
			return _shortname;
		}

		public String description() {
			return _description;
		}

		/**
		 * Equal by id, and also equal to a String holding that id.
		 */
		public boolean equals(Object o) {
			if (o == null) {
				if (_id == null) {
					return true;
				}
				return false;
			} else if (o instanceof String) {
				String os = (String) o;
				return StringUtil.equals(_id, os);
			} else {
				ProviderEntry se = (ProviderEntry) o;
				return StringUtil.equals(_id, se.id());
			}
		}

	} // Provider entry

	/**
	 * Shows each provider's label and uses its short name, or its id when that is blank, as
	 * tooltip text.
	 */
	private class ProvidersComboBoxRenderer extends BasicComboBoxRenderer {
		private static final long serialVersionUID = -5769207250340734368L;

		public ProvidersComboBoxRenderer() {
			super();
		}

		/**
		 * Swing also calls this with index -1 to paint the closed combo box, so the list's tooltip
		 * is only set for real list rows.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			ProviderEntry val = null;
			if (value instanceof ProviderEntry) {
				val = (ProviderEntry) value;
			}

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				if (-1 < index) {
					list.setToolTipText(StringUtil.hasValue(val.shortname()) ? val.shortname() : val.id());
				}
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setText(val == null ? "" : value.toString());
			// The combo box's own tooltip is set to the value being rendered.
			_providers.setToolTipText(val == null ? "" : StringUtil.hasValue(val.shortname()) ? val.shortname() : val.id());
			return this;
		}

	} // ProvidersComboBoxRenderer

	/**
	 * Shows each method's label and uses its description, or its name when that is blank, as
	 * tooltip text.
	 */
	private class LoginMethodComboBoxRenderer extends BasicComboBoxRenderer {
		private static final long serialVersionUID = 584104157479260342L;

		public LoginMethodComboBoxRenderer() {
			super();
		}

		/**
		 * Same pattern as the provider renderer, with index -1 again meaning the closed combo box.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			LoginMethod val = null;
			if (value instanceof LoginMethod) {
				val = (LoginMethod) value;
			}

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				if (-1 < index) {
					list.setToolTipText(StringUtil.hasValue(val.description()) ? val.description() : val.name());
				}
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setText(val == null ? "" : val.label());
			_loginMethods.setToolTipText(val == null ? "" : StringUtil.hasValue(val.description()) ? val.description() : val.name());
			return this;
		}

	} // LoginMethodComboBoxRenderer

	/**
	 * Linear search by server name through ServerEntry.equals; returns null for a name that is not
	 * in the history, such as a newly typed host.
	 */
	private ServerEntry serverEntry(String name) {
		Iterator<ServerEntry> it = _history.iterator();
		while (it.hasNext()) {
			ServerEntry se = it.next();
			if (se.equals(name)) {
				return se;
			}
		}
		return null;
	}

	/**
	 * Fields and tabs in an etched, padded panel in the centre, with the Login and Cancel buttons
	 * below.
	 */
	private JComponent createContent(Icon icon, String info) {
		JPanel p = new JPanel(new BorderLayout());
		JPanel pp = new JPanel(new BorderLayout());
		pp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		pp.add(createInfoAndFields(icon, info), BorderLayout.CENTER);
		p.add(pp, BorderLayout.CENTER);
		p.add(createButtons(), BorderLayout.SOUTH);
		return p;
	}

	/**
	 * The optional icon sits at the top of the west side, with the info text filling the rest.
	 */
	private JComponent createInformation(Icon icon, String info) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		if (icon != null) {
			JPanel sp = new JPanel(new BorderLayout());
			sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			sp.add(new JLabel(icon), BorderLayout.NORTH);
			p.add(sp, BorderLayout.WEST);
		}
		p.add(new JLabel(info), BorderLayout.CENTER);
		return p;
	}

	/**
	 * Three stacked rows: info text, the tabs, and the error area. makeCompactGrid needs exactly 3
	 * × 1 components in the panel.
	 */
	private JComponent createInfoAndFields(Icon icon, String info) {
		JPanel p = new JPanel(new SpringLayout());
		p.add(createInformation(icon, info));
		JTabbedPane tp = new JTabbedPane();
		tp.addTab("Login", createLoginFields());
		tp.addTab("Trust", createTrustStoreFields());
		tp.addTab("Proxy", createProxyFields());
		tp.addTab("Logging", createLoggingFields());
		p.add(tp);
		p.add(createErrorInfo());
		// The tab fields and the error labels already exist by now, but _loginButton is only
		// created afterwards in createButtons; listeners that use it only run once the dialog is
		// in use.
		SpringUtilities.makeCompactGrid(p, 3, 1, 0, 0, 0, 2);
		return p;
	}

	/**
	 * Server panel above the credential panel, as a 2 × 1 grid.
	 */
	private JComponent createLoginFields() {
		JPanel p = new JPanel(new SpringLayout());
		p.add(createServerFields());
		p.add(createDefaultCredFields());
		SpringUtilities.makeCompactGrid(p, 2, 1, 0, 0, 0, 2);
		return p;
	}

	/**
	 * Builds the server panel as four label/field rows: server, transport with port,
	 * compress/proxy/untrusted checkboxes, and Use Certificates. The certificate source and
	 * certificate combo boxes are created here but only added as two more rows by
	 * configureCertificateFields.
	 */
	private JComponent createServerFields() {
		_serverPanel = new JPanel(new SpringLayout());
		_serverPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		_serverPanel.add(new JLabel("Server"));

		_server = new JComboBox<String>();
		_server.setPreferredSize(new Dimension(100, 20));
		_server.setEditable(true);
		_server.setToolTipText("The host name or IP address of the Mediaflux server");
		// Only SELECTED events are handled, so the deselection of the previous item does not
		// re-apply settings.
		_server.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					// A typed server that is not in the history leaves every other field
					// unchanged.
					ServerEntry se = serverEntry(_server.getSelectedItem().toString());
					if (se != null) {
						// Transport before port, because the transport listener resets the port to
						// its default.
						_transport.setSelectedItem(se.transport);
						_port.setText(se.port);
						_compressXML.setSelected(se.compress);
						_useProxyServer.setSelected(se.useProxyServer);
						configureTrustElements(se.transport, se.alwaysTrustServer, se.useCertificates, se.trustStore);
						configureLoginMethod();
					}
				}
			}
		});
		_serverPanel.add(_server);

		JPanel pp = new JPanel(new SpringLayout());

		_serverPanel.add(new JLabel("Transport"));
		// The list order fixes the first selection to HTTP, which matches the initial port text
		// "80".
		_transport = new JComboBox<String>(new String[] { TRANSPORT_HTTP, TRANSPORT_HTTPS, TRANSPORT_TCPIP });
		_transport.setToolTipText("Controls the network transport to use.");
		// Choosing a transport sets its default port (HTTP 80, HTTPS 443, TCP/IP 1967), then
		// reapplies the trust controls with the current checkbox values, which non-HTTPS forces
		// off, and refreshes the login methods.
		_transport.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					String transport = _transport.getSelectedItem().toString();
					// Switching to HTTP re-enables a disabled Login button and clears the error,
					// because the certificate checks that disable it do not apply to HTTP.
					if (transport.equals(TRANSPORT_HTTP)) {
						_port.setText("80");
						if (!_loginButton.isEnabled()) {
							clearError();
							_loginButton.setEnabled(true);
						}
					} else if (transport.equals(TRANSPORT_HTTPS)) {
						_port.setText("443");
					} else {
						_port.setText("1967");
					}
					// Reads allowUntrustedServer() and useCertificates() before
					// configureTrustElements changes them.
					configureTrustElements(transport, allowUntrustedServer(), useCertificates(), trustStore());
					configureLoginMethod();
				}
			}
		});
		pp.add(_transport);

		pp.add(new JLabel("Port"));
		// Up to 6 integer digits without grouping, so 8080 is shown as "8080" rather than "8,080".
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setMaximumIntegerDigits(6);
		nf.setParseIntegerOnly(true);
		nf.setGroupingUsed(false);
		_port = new JFormattedTextField(nf);
		_port.setColumns(4);
		_port.setToolTipText("Server port number");
		_port.setText("80");
		// Focus loss is the point at which a port edit is treated as complete.
		_port.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				_port.selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
				// May start a new method lookup because the port is part of the comparison there.
				configureLoginMethod();
			}
		});
		pp.add(_port);
		SpringUtilities.makeCompactGrid(pp, 1, 3, 0, 0, 8, 0);
		_serverPanel.add(pp);

		/*
		 * Compress and useProxyServer
		 */
		_serverPanel.add(new JLabel("Compress"));
		_compressXML = new JCheckBox();
		_compressXML.setMargin(new java.awt.Insets(0, -2, 0, 0));
		_compressXML.setHorizontalAlignment(SwingConstants.LEFT);
		_compressXML.setIconTextGap(16);
		_compressXML.setToolTipText("Use for low-bandwith connections - compresses XML data.");

		pp = new JPanel(new SpringLayout());
		pp.add(_compressXML);

		pp.add(new JLabel("Proxy"));
		_useProxyServer = new JCheckBox();
		_useProxyServer.setMargin(new java.awt.Insets(0, -2, 0, 0));
		_useProxyServer.setHorizontalAlignment(SwingConstants.LEFT);
		_useProxyServer.setIconTextGap(16);
		_useProxyServer.setToolTipText("Use a proxy server for HTTP connections?");
		pp.add(_useProxyServer);

		// Allow Untrusted Servers Checkbox
		_allowUntrustedServerLabel = new JLabel("Allow Untrusted");
		pp.add(_allowUntrustedServerLabel);
		_allowUntrustedServer = new JCheckBox();
		_allowUntrustedServer.setMargin(new java.awt.Insets(2, 0, 2, 0));
		_allowUntrustedServer.setHorizontalAlignment(SwingConstants.LEFT);
		_allowUntrustedServer.setIconTextGap(16);
		_allowUntrustedServer.setToolTipText("Allow connection to a server that is not trusted?");
		pp.add(_allowUntrustedServer);
		// Handles both selection and deselection, because either one changes the trust status and
		// the method cache key.
		_allowUntrustedServer.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				configureTrustElements(transport(), allowUntrustedServer(), useCertificates(), trustStore());
				configureLoginMethod();
			}
		});

		SpringUtilities.makeCompactGrid(pp, 1, 5, 0, 0, 8, 0);
		_serverPanel.add(pp);

		_useCertificatesLabel = new JLabel("Use Certificates");
		_useCertificates = new JCheckBox();
		_useCertificates.setMargin(new java.awt.Insets(0, 0, 2, 0));
		_useCertificates.setHorizontalAlignment(SwingConstants.LEFT);
		_useCertificates.setIconTextGap(16);
		_useCertificates
				.setToolTipText("<html>If checked, it enables use of certificates for establishing<br/>mutual trust with a server or for certificate authentication.<br/>Only enabled for HTTPS connections.</html>");
		// On checking, adds the certificate rows and loads certificates, whose first entry
		// triggers a method lookup through the _certs listener. On unchecking, empties the
		// certificate list, removes the rows and refreshes the methods, which falls back to
		// credential fields.
		_useCertificates.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				// The source combo box always has a selection once its items are added, so the
				// null check only matters before that.
				if (useCertificates()) {
					configureCertificateFields(true);
					if (certificatesSource() != null) {
						loadCertificates();
					}
				} else if (!useCertificates()) {
					// Emptied before the rows are removed, so no stale certificate is left for
					// certificateEntry() to return.
					_certs.removeAllItems();
					configureCertificateFields(false);
					configureLoginMethod();
				}
			}
		});
		_serverPanel.add(_useCertificatesLabel);
		_serverPanel.add(_useCertificates);

		// Four rows now; configureCertificateFields switches between 4 and 6.
		SpringUtilities.makeCompactGrid(_serverPanel, 4, 2, 0, 0, 8, 2);

		/*
		 * Certificate
		 */
		_certsSource = new JComboBox<String>();
		// Not added to any panel yet; configureCertificateFields places it.
		_certsSource.setPreferredSize(new Dimension(100, 20));
		_certsSource.setEditable(false);
		_certsSource.setToolTipText("Select the source for certificates.");
		_certsSource.addItem(CERT_SOURCE_ATERM);
		_certsSource.addItem(CERT_SOURCE_KEYCHAIN);
		_certsSource.addItem(CERT_SOURCE_ALL);
		// Reloads the list whenever a different source is chosen.
		_certsSource.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					loadCertificates();
				}
			}
		});

		// Holds the entries that loadCertificates adds; its listener makes the selected
		// certificate the default.
		_certs = new JComboBox<CertificateEntry>();
		_certs.setPreferredSize(new Dimension(100, 20));
		_certs.setEditable(false);
		_certs.setToolTipText("Select a certificate to authenticate with the HTTPs server");
		// A newly selected certificate becomes the repository's default alias, then the methods
		// are refreshed because the alias is part of their cache key.
		_certs.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					// Only SELECTED events get here, so the item is never null.
					IdentityRepository.setDefaultCertificateIdentityAlias(((CertificateEntry) ie.getItem()).alias());
					configureLoginMethod();
				}
			}
		});

		return _serverPanel;
	}

	/**
	 * Starts with user and password rows, plus a domain row for domain-user dialogs. The login
	 * method and provider combo boxes are created here but only added later by renderCredPanel and
	 * setupProviderList.
	 */
	private JComponent createDefaultCredFields() {
		_credPanel = new JPanel(new SpringLayout());
		_credPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		// Counts the user and password rows added below.
		_credPanelRows = 2;
		// Picking a method runs renderCredPanel with it, reshaping the credential rows.
		_loginMethods = new JComboBox<LoginMethod>();
		_loginMethods.setEditable(false);
		_loginMethods.setEnabled(true);
		_loginMethods.setToolTipText("Please select method of authentication");
		_loginMethods.setRenderer(new LoginMethodComboBoxRenderer());
		_loginMethods.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					renderCredPanel((LoginMethod) e.getItem());
				}
			}
		});
		_domain = new JTextField(8);
		_domain.setToolTipText("The login domain");
		// Only domain-user dialogs show the domain at first; renderCredPanel may add it later for
		// other types.
		if (_type == TYPE_DOMAIN_USER) {
			_credPanel.add(_domainLabel);
			// The domain listener is only attached here, so in other dialog types leaving the
			// domain field never starts a provider lookup.
			_domain.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					_domain.selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Providers only matter for credential login, so no lookup is made while a
					// certificate method is selected.
					LoginMethod lm = loginMethod();
					if (lm == null || lm.identityType() == LoginIdentity.Type.CREDENTIAL) {
						configureDomainProviders();
					}
				}
			});
			_credPanel.add(_domain);
			_credPanelRows++;
		}
		// Gets its row only once setupProviderList has providers to show.
		_providers = new JComboBox<ProviderEntry>();
		_providers.setEditable(false);
		_providers.setEnabled(true);
		_providers.setToolTipText("Identity providers list for the selected domain");
		_providers.setRenderer(new ProvidersComboBoxRenderer());

		_credPanel.add(_userLabel);
		_user = new JTextField(8);
		_user.setToolTipText("Your user identifier");
		_user.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				_user.selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		_credPanel.add(_user);

		_credPanel.add(_passwordLabel);
		_password = new JPasswordField(8);
		_credPanel.add(_password);
		_password.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				_password.selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}

		});

		// Uses the counted rows, 2 or 3, to lay out the pairs.
		SpringUtilities.makeCompactGrid(_credPanel, _credPanelRows, 2, 0, 0, 8, 4);

		return _credPanel;
	}

	/**
	 * Adds (true) or removes (false) the certificate source and certificate rows, growing the
	 * server grid from 4 to 6 rows or shrinking it back. The parent check makes repeated calls do
	 * nothing.
	 */
	private void configureCertificateFields(boolean add) {
		if (add) {
			// Uses the certificate combo box's parent as the marker of whether both rows are
			// currently shown.
			if (_certs.getParent() != _serverPanel) {
				_serverPanel.add(_certsSourceLabel);
				_serverPanel.add(_certsSource);
				_serverPanel.add(_certsLabel);
				_serverPanel.add(_certs);
				/*
				 * 6 server related rows
				 */
				SpringUtilities.makeCompactGrid(_serverPanel, 6, 2, 0, 0, 8, 2);

				Container contentPane = getContentPane();
				_serverPanel.getParent().validate();
				contentPane.validate();
				contentPane.repaint();
				// Packs the registered dialog so its size follows the new row count.
				defaultDialog().pack();
			}
		} else {
			// Only removes rows that are present, keeping the grid size and the component count in
			// step.
			if (_certs.getParent() == _serverPanel) {
				_serverPanel.remove(_certsSourceLabel);
				_serverPanel.remove(_certsSource);
				_serverPanel.remove(_certsLabel);
				_serverPanel.remove(_certs);
				/*
				 * 4 server related rows
				 */
				SpringUtilities.makeCompactGrid(_serverPanel, 4, 2, 0, 0, 8, 2);
				
				Container contentPane = getContentPane();
				_serverPanel.getParent().validate();
				contentPane.validate();
				contentPane.repaint();
				defaultDialog().pack();
			}
		}
	}

	/*
	 * Trust Store
	 */
	private JComponent createTrustStoreFields() {
		// The Trust tab: two radio buttons in a group, each loading its trust repository when
		// selected.
		JPanel p = new JPanel(new SpringLayout());

		_trustStoreLabel = new JLabel("Trust Store:");
		// Created already selected, before its listener is attached, so building the dialog does
		// not load a repository.
		_atermTrustStore = new JRadioButton("Use Aterm trust store", true);
		_javaTrustStore = new JRadioButton("Use System (Java) trust store");
		
		_atermTrustStore.setMargin(new java.awt.Insets(0, 4, 2, 0));
		// "ATERM" and "JAVA" are the values trustStore() returns and saveSettings writes.
		_atermTrustStore.setActionCommand("ATERM");
		_atermTrustStore.setHorizontalAlignment(SwingConstants.LEFT);
		// Selecting a store loads it, then clears any error and re-enables Login, since the old
		// trust failure may no longer apply.
		_atermTrustStore.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				int state = ie.getStateChange();
				if (state == ItemEvent.SELECTED) {
					SecurityRepositories.loadAtermTrustRepository();
					clearError();
					_loginButton.setEnabled(true);
				}
			}
		});
		
		_javaTrustStore.setMargin(new java.awt.Insets(0, 4, 2, 0));
		_javaTrustStore.setActionCommand("JAVA");
		_javaTrustStore.setHorizontalAlignment(SwingConstants.LEFT);
		_javaTrustStore.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				int state = ie.getStateChange();
				if (state == ItemEvent.SELECTED) {
					SecurityRepositories.loadJavaSystemTrustRepository();
					clearError();
					_loginButton.setEnabled(true);
				}
			}
		});

		// The group keeps exactly one store selected once a choice exists.
		_bg = new ButtonGroup();
		_bg.add(_atermTrustStore);
		_bg.add(_javaTrustStore);

		p.add(_trustStoreLabel);
		p.add(_atermTrustStore);
		p.add(_javaTrustStore);
		SpringUtilities.makeCompactGrid(p, 3, 1, 0, 0, 8, 2);

		JPanel cp = new JPanel(new BorderLayout());
		cp.add(p, BorderLayout.NORTH);
		return cp;
	}

	/**
	 * The Proxy tab: host and port above the proxy credentials, pinned to the top.
	 */
	private JComponent createProxyFields() {
		JPanel p = new JPanel(new SpringLayout());
		p.add(createProxyServerFields());
		p.add(createProxyCredFields());
		SpringUtilities.makeCompactGrid(p, 2, 1, 0, 0, 0, 2);
		JPanel cp = new JPanel(new BorderLayout());
		cp.add(p, BorderLayout.NORTH);
		return cp;
	}

	/**
	 * Proxy host and port as a 2 × 2 grid; the port field uses the same 6-digit integer format as
	 * the server port.
	 */
	private JComponent createProxyServerFields() {
		JPanel p = new JPanel(new SpringLayout());
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));

		p.add(new JLabel("Proxy Server"));
		_proxyServer = new JTextField();
		_proxyServer.setEditable(true);
		_proxyServer.setToolTipText("The proxy server host name or IP address");
		p.add(_proxyServer);

		p.add(new JLabel("Proxy Server Port"));
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setMaximumIntegerDigits(6);
		nf.setParseIntegerOnly(true);
		nf.setGroupingUsed(false);
		_proxyServerPort = new JFormattedTextField(nf);
		_proxyServerPort.setToolTipText("Server port number");
		_proxyServerPort.setColumns(4);
		_proxyServerPort.setText("");
		_proxyServerPort.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				_proxyServerPort.selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		p.add(_proxyServerPort);
		SpringUtilities.makeCompactGrid(p, 2, 2, 0, 0, 8, 4);

		return p;

	}

	/**
	 * Fetches a domain's identity providers on a worker thread using the dialog's current
	 * connection settings, then posts the list to the event thread. An abort set at any time
	 * before the posted task runs drops the result.
	 */
	private static class LookupDomainProviders implements Runnable {

		private LoginDialog _ld;
		private String _domain;
		private boolean _aborted;

		public LookupDomainProviders(LoginDialog ld, String domain) {
			_ld = ld;
			_domain = domain;
		}

		/**
		 * Synchronized because the flag is set on the event thread and read by the posted task.
		 */
		public synchronized boolean aborted() {
			return _aborted;
		}

		public synchronized void abort() {
			_aborted = true;
		}

		/**
		 * Returns the parsed providers, or null on a server error reply, a connection failure or
		 * an empty result.
		 */
		private List<ProviderEntry> providers() throws Throwable {
			List<ProviderEntry> pes = null;
			XmlDoc.Element result = null;
			// Maps failures to FailureInfo so that only fatal ones are printed.
			ThrowableMapper mapper = new ConnectionFailureMapper(_ld);
			try {
				// Connection and proxy details are read from the dialog's fields at this moment,
				// from the worker thread.
				RemoteServer server = new RemoteServer(_ld.connectionDetails());
				server.setProxy(_ld.proxyDetails());
				ServerClient.Connection cxn = server.open();
				try {
					cxn.setCompression(_ld.compressXML());
					// escape the user supplied domain before embedding it in the XML arguments
					String domain = _domain.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					// The domain is passed as the argument XML of the provider list command.
					result = cxn.execute("authentication.domain.provider.list", "<domain>" + domain + "</domain>");
				} catch (ServerClient.ExServer e) {
				} finally {
					// The connection is closed on every path, including a server error.
					cxn.close();
				}
			} catch (Throwable t) {
				// Non-fatal failures are dropped silently and give a null list, which hides the
				// provider row.
				FailureInfo failure = mapper.mapThrowable(t);
				if (failure.severity() == FailureInfo.Severity.FATAL) {
					t.printStackTrace();
				}

			}
			// Each provider element becomes a ProviderEntry; an element that fails to parse throws
			// out of this method.
			if (result != null) {
				pes = result.elements("provider", new Transformer<XmlDoc.Element, ProviderEntry>() {
					@Override
					public ProviderEntry transform(XmlDoc.Element pe) throws Throwable {
						return new ProviderEntry(pe);
					}
				});
			}
			return pes;
		}

		/*
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Exceptions are swallowed, so a failed lookup changes nothing on screen.
			try {
				setupProviderList(providers());
			} catch (Throwable e) {
			}
		}

		/**
		 * Posts to the event thread; the abort check runs there, just before the list is applied.
		 */
		private void setupProviderList(final List<ProviderEntry> pes) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// A lookup replaced after it finished but before this task ran is ignored
					// here.
					if (aborted()) {
						return;
					}
					_ld.setupProviderList(pes);
				}
			});
		}

	} // class LookupDomainProviders

	/**
	 * Fetches the server's login methods on a worker thread and updates the dialog through
	 * invokeLater tasks that each check the abort flag first. Connection failures become an error
	 * document, whose summary decides which message is shown and whether Login is disabled.
	 */
	private static class LookupLoginMethods implements Runnable {

		private LoginDialog _ld;
		private boolean _aborted;

		public LookupLoginMethods(LoginDialog ld) {
			_ld = ld;
		}

		public synchronized boolean aborted() {
			return _aborted;
		}

		public synchronized void abort() {
			_aborted = true;
		}

		/**
		 * Returns the filtered method list, or null when the reply was an error or nothing could
		 * be fetched.
		 */
		private List<LoginMethod> loginMethods() throws Throwable {
			List<LoginMethod> lmes = null;
			XmlDoc.Element result = null;
			// Severity decides below whether a failure becomes a shown error or is ignored.
			ThrowableMapper mapper = new ConnectionFailureMapper(_ld);
			try {
				RemoteServer server = new RemoteServer(_ld.connectionDetails());
				server.setProxy(_ld.proxyDetails());
				ServerClient.Connection cxn = server.open();
				try {
					cxn.setCompression(_ld.compressXML());
					result = cxn.execute("authentication.login.method.describe");
				} catch (ServerClient.ExServer e) {
				} finally {
					cxn.close();
				}
			} catch (Throwable t) {
				// Fatal and error failures are written as an <error> document with summary and
				// full-description, so they follow the same path as a reply; other severities
				// leave the result null.
				FailureInfo failure = mapper.mapThrowable(t);
				if (failure.severity() == FailureInfo.Severity.FATAL) {

					XmlDocWriter dw = new XmlDocWriter();
					dw.push("error");
					dw.add("summary", failure.summary());
					dw.add("full-description", failure.fullDescription());
					dw.pop();

					// The document takes the place of a server reply in the checks below.
					result = dw.document();
				} else if (failure.severity() == FailureInfo.Severity.ERROR) {

					XmlDocWriter dw = new XmlDocWriter();
					dw.push("error");
					dw.add("summary", failure.summary());
					dw.add("full-description", failure.fullDescription());
					dw.pop();

					result = dw.document();
				}

			}
			// A null result posts no message; run then posts the null list, which removes the
			// method selector.
			if (result != null) {
				// An error element means failure; otherwise the reply lists method elements.
				XmlDoc.Element error = result.element("error");
				if (error == null) {
					// Keeps only enabled methods; certificate methods additionally need HTTPS and
					// Use Certificates checked at the time of filtering.
					lmes = Transform.transform(result.elements("method"), new Predicate<XmlDoc.Element>() {
						@Override
						public boolean eval(XmlDoc.Element value) throws Throwable {
							// Disabled methods are left out of the list entirely.
							if (!value.booleanValue("@enabled")) {
								return false;
							}
							// Identity types are compared as strings with the enum's toString.
							if (StringUtil.equals(value.stringValue("identity-type"), LoginIdentity.Type.CERTIFICATE.toString())) {
								if (!StringUtil.equals(TRANSPORT_HTTPS, _ld.transport())) {
									return false;
								}
								if (!_ld.useCertificates()) {
									return false;
								}
								return true;
							}
							return true;
						}

					}, new Transformer<XmlDoc.Element, LoginMethod>() {
						@Override
						public LoginMethod transform(XmlDoc.Element lm) throws Throwable {
							return new LoginMethod(lm, _ld.server(), _ld.certificateEntry(), _ld.transport(), _ld.port(),
									_ld.allowUntrustedServer());
						}
					});
					// A list holding only the plain credential method checked by name is emptied,
					// so the standard domain/user/password fields show without a method selector.
					if (ListUtil.size(lmes) == 1) {
						LoginMethod lm = lmes.get(0);
						if (StringUtil.equals(lm.name(), "mediaflux-credential")) {
							/*
							 * ignores mediaflux-credential
							 */
							lmes.remove(0);
						}
					}
					// A successful reply shows that the connection and trust work, so any
					// certificate error left over is cleared and Login re-enabled.
					onEventThread(new Runnable() {
						public void run() {
							if (StringUtil.startsWith(_ld.error(), ERR_CERT_FAILED_TO_VALIDATE_CLIENT)
									|| StringUtil.startsWith(_ld.error(), ERR_CERT_MISSING_X509V3_EXTENSIONS)
									|| StringUtil.startsWith(_ld.error(), ERR_CERT_FAILED_TO_VALIDATE_SERVER)
									|| StringUtil.startsWith(_ld.error(), ERR_CERT_NO_LOCAL_TRUST_INSTALLED)) {
								_ld.clearError();
								_ld._loginButton.setEnabled(true);
							}
						}
					});
					// run posts the same list again when this method returns.
					setupLoginMethodList(lmes);

				} else {
					// Maps the error summary to a message and a Login state. A client certificate
					// rejection names the selected alias, or reports that mutual trust is required
					// when none is selected; a server validation failure suggests Allow Untrusted;
					// missing local trust is shown only when untrusted servers are not allowed.
					// Each of these disables Login.
					onEventThread(new Runnable() {
						public void run() {
							String summary = error.stringValue("summary");
							// Searches for the text anywhere in the summary, unlike the prefix
							// checks elsewhere.
							if (StringUtil.hasValue(summary) && summary.indexOf(ERR_CERT_FAILED_TO_VALIDATE_CLIENT) >= 0) {
								// With a certificate selected, the server rejected that
								// certificate, so the alias is named in the message.
								String alias = _ld.certificateAlias();
								if (StringUtil.hasValue(alias)) {
									_ld.displayFailure(
											new FailureInfo(summary, "'" + alias + "' certificate is not trusted by the server."));
									_ld.setLocalFocus();
									_ld._loginButton.setEnabled(false);
								} else {
									// No certificate means no certificate methods can be used, so
									// the method list is emptied.
									setupLoginMethodList(null);
									_ld.displayFailure(new FailureInfo(summary,
											"Server requires mutual trust. Please use \ntrusted certificate to establish trust with the server.\n"));
									_ld.setLocalFocus();
									_ld._loginButton.setEnabled(false);
								}
							} else if (StringUtil.hasValue(summary)) {
								// A plain connection failure clears the error and leaves Login
								// enabled; no message is shown by this lookup.
								if (summary.indexOf(ERR_CANNOT_ESTABLISH_CONNECTION_TO_SERVER) >= 0) {
									_ld.clearError();
									_ld.setLocalFocus();
									_ld._loginButton.setEnabled(true);
								} else if (summary.indexOf(ERR_CERT_FAILED_TO_VALIDATE_SERVER) >= 0) {
									// Login stays disabled until a trust change clears this error.
									_ld.displayFailure(new FailureInfo(summary, "Try connecting with 'Allow Untrusted' checkbox selected.\n"));
									_ld.setLocalFocus();
									_ld._loginButton.setEnabled(false);
								} else if ((summary.indexOf(ERR_CERT_NO_LOCAL_TRUST_INSTALLED) >= 0) && !_ld.allowUntrustedServer()) {
									// The full description from the error document becomes the
									// tooltip text.
									_ld.displayFailure(new FailureInfo(summary, error.stringValue("full-description")));
									_ld.setLocalFocus();
									_ld._loginButton.setEnabled(false);
								}
								// Any summary empties the method list, falling back to credential
								// fields.
								setupLoginMethodList(null);
							} else {
								// An error with no summary clears the error and enables Login.
								_ld.clearError();
								_ld.setLocalFocus();
								_ld._loginButton.setEnabled(true);
							}
						}
					});

				}
			}
			// Null on any error path, so run posts an empty list.
			return lmes;
		}

		/*
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Exceptions are swallowed, so a failure in filtering or parsing leaves the list as it
			// was.
			try {
				setupLoginMethodList(loginMethods());
			} catch (Throwable e) {
			}
		}

		/**
		 * Runs r on the event thread, where the dialog's components are changed, unless this
		 * lookup has been superseded by then.
		 */
		private void onEventThread(final Runnable r) {
			// Checks the abort flag on the event thread at run time, not when the task is posted.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (aborted()) {
						return;
					}
					r.run();
				}
			});
		}

		/**
		 * Same abort check as onEventThread, then hands the list to the dialog.
		 */
		private void setupLoginMethodList(final List<LoginMethod> lmes) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (aborted()) {
						return;
					}
					_ld.setupLoginMethodList(lmes);
				}
			});
		}

	} // class LookupLoginMethods

	/**
	 * Empties the provider list, then starts a lookup for a non-empty domain, aborting any earlier
	 * one. For an empty domain the list stays empty, and the provider row stays wherever it was.
	 */
	private void configureDomainProviders() {
		_providers.removeAllItems();
		String domain = _domain.getText();
		// Returns before aborting, so a lookup already running for an earlier domain can still
		// post its result.
		if (StringUtil.isEmptyOrNull(domain)) {
			return;
		}
		// The older lookup's result is dropped when its posted task runs.
		if (_ldp != null) {
			_ldp.abort();
		}
		_ldp = new LookupDomainProviders(this, domain);
		Thread pt = new Thread(_ldp);
		pt.start();
	}

	/**
	 * Rebuilds the credential rows for a method. Null or credential shows domain, user and
	 * password, with the method selector only for a credential method; certificate removes the
	 * user, password and provider rows and the domain row when not required. Example: a
	 * domain-user dialog with 3 rows rendering a credential method adds the selector (4), removes
	 * and re-adds domain, user and password, and ends at 4 rows.
	 */
	private void renderCredPanel(LoginMethod lm) {
		// A null method, as when certificates are off or no list exists, takes the credential
		// branch.
		if ((lm == null) || (lm.identityType() == LoginIdentity.Type.CREDENTIAL)) {
			if (lm == null) {
				// With no method, the selector row is removed if present.
				if (_loginMethods.getParent() == _credPanel) {
					_credPanelRows--;
					_credPanel.remove(_loginMethodLabel);
					_credPanel.remove(_loginMethods);
				}
			} else if (_loginMethods.getParent() != _credPanel) {
				// The selector is added, and the other rows are removed so they can be added again
				// after it: the grid fills in add order, so this keeps the selector on top.
				_credPanelRows++;
				_credPanel.add(_loginMethodLabel);
				_credPanel.add(_loginMethods);
				// Each removal is guarded by a parent check so that _credPanelRows only changes
				// for rows really present.
				if (_domain.getParent() == _credPanel) {
					_credPanelRows--;
					_credPanel.remove(_domainLabel);
					_credPanel.remove(_domain);
				}
				if (_user.getParent() == _credPanel) {
					_credPanelRows--;
					_credPanel.remove(_userLabel);
					_credPanel.remove(_user);
				}
				if (_password.getParent() == _credPanel) {
					_credPanelRows--;
					_credPanel.remove(_passwordLabel);
					_credPanel.remove(_password);
				}
			}
			// Re-enables Login when a server validation error remains but Allow Untrusted is now
			// checked.
			if (!_loginButton.isEnabled()) {
				String error = _error.getText();
				if (StringUtil.startsWith(error, ERR_CERT_FAILED_TO_VALIDATE_SERVER) && _allowUntrustedServer.isSelected()) {
					clearError();
					_loginButton.setEnabled(true);
				}
			}
			// Rows removed above, or by an earlier certificate render, are added back in domain,
			// user, password order.
			if (_domain.getParent() != _credPanel) {
				_credPanelRows++;
				_credPanel.add(_domainLabel);
				_credPanel.add(_domain);
			}

			if (_user.getParent() != _credPanel) {
				_credPanelRows++;
				_credPanel.add(_userLabel);
				_credPanel.add(_user);
			}

			if (_password.getParent() != _credPanel) {
				_credPanelRows++;
				_credPanel.add(_passwordLabel);
				_credPanel.add(_password);
			}
			// Only with no method given (certificates off or no list); a credential method the user
			// chose stays chosen.
			if (lm == null && _loginMethods.getItemCount() > 0) {
				// Selecting fires the method listener, which calls this method again with that
				// method.
				_loginMethods.setSelectedIndex(0);
			}
			// Lays out the counted rows, then packs the registered dialog to fit.
			SpringUtilities.makeCompactGrid(_credPanel, _credPanelRows, 2, 0, 0, 8, 4);

			Container contentPane = getContentPane();
			_credPanel.getParent().validate();
			contentPane.validate();
			contentPane.repaint();
			// Requires setDefaultDialog to have been called; defaultDialog() is null otherwise.
			defaultDialog().pack();

			// Refreshes the provider list for an already filled domain, since the rows have just
			// been rebuilt.
			if (StringUtil.hasValue(domain())) {
				configureDomainProviders();
			}
		} else if (lm.identityType() == LoginIdentity.Type.CERTIFICATE) {
			// The certificate is read from the combo box at render time, not from the one stored
			// in the method.
			CertificateEntry ce = (CertificateEntry) _certs.getSelectedItem();
			// Certificate login needs a selected certificate with X509v3 extensions; otherwise the
			// error is shown and Login stays disabled.
			if (ce != null && ce.isX509V3()) {
				clearError();
				_loginButton.setEnabled(true);
			} else {
				String info = ce == null ? "Please select a certificate."
						: "'" + ce.alias() + "' does not have X509v3 extensions which are required for certificate login.";
				// The summary starts with ERR_CERT_MISSING_X509V3_EXTENSIONS, so later trust
				// changes recognise it by prefix and may clear it.
				displayFailure(new FailureInfo(ERR_CERT_MISSING_X509V3_EXTENSIONS, info));
				setLocalFocus();
				_loginButton.setEnabled(false);
			}
			// The domain row stays for methods that need it and is removed otherwise.
			if (!lm.requiresDomain() && _domain.getParent() == _credPanel) {
				_credPanelRows--;
				_credPanel.remove(_domainLabel);
				_credPanel.remove(_domain);
			}
			// Providers and user/password fields play no part in certificate login, so their rows
			// are removed.
			if (_providers.getParent() == _credPanel) {
				_credPanelRows--;
				_credPanel.remove(_providerLabel);
				_credPanel.remove(_providers);
			}
			if (_user.getParent() == _credPanel) {
				_credPanelRows--;
				_credPanel.remove(_userLabel);
				_credPanel.remove(_user);
			}
			if (_password.getParent() == _credPanel) {
				_credPanelRows--;
				_credPanel.remove(_passwordLabel);
				_credPanel.remove(_password);
			}

			SpringUtilities.makeCompactGrid(_credPanel, _credPanelRows, 2, 0, 0, 8, 4);

			Container contentPane = getContentPane();
			_credPanel.getParent().validate();
			contentPane.validate();
			contentPane.repaint();
			defaultDialog().pack();
		}
	}

	/**
	 * Shows the providers found for the domain. An empty or null list removes the provider row if
	 * shown and moves focus to the user field; a non-empty list fills the combo box and adds the
	 * row above user and password when missing.
	 */
	private void setupProviderList(List<ProviderEntry> pes) {
		_providers.removeAllItems();
		// Returns after the removal; the combo box was already emptied above.
		if (ListUtil.isEmpty(pes)) {
			if (_providers.getParent() == _credPanel) {
				_credPanelRows--;
				_credPanel.remove(_providerLabel);
				_credPanel.remove(_providers);
				SpringUtilities.makeCompactGrid(_credPanel, _credPanelRows, 2, 0, 0, 8, 4);

				Container contentPane = getContentPane();
				_credPanel.getParent().validate();
				contentPane.validate();
				contentPane.repaint();
				defaultDialog().pack();
				_user.requestFocusInWindow();
			}
			return;
		}
		// The first provider added becomes selected.
		for (ProviderEntry pe : pes) {
			_providers.addItem(pe);
		}
		// Only the first time providers appear is the row inserted; later lists just replace the
		// items.
		if (_providers.getParent() != _credPanel) {
			_providers.setEnabled(true);
			// User and password are taken out and put back after the provider row so it lands
			// above them; only the provider adds to the row count. Example: domain, user, password
			// (3 rows) becomes domain, provider, user, password (4).
			_credPanel.remove(_userLabel);
			_credPanel.remove(_user);
			_credPanel.remove(_passwordLabel);
			_credPanel.remove(_password);
			_credPanelRows++;
			_credPanel.add(_providerLabel);
			_credPanel.add(_providers);
			_credPanel.add(_userLabel);
			_credPanel.add(_user);
			_credPanel.add(_passwordLabel);
			_credPanel.add(_password);
			SpringUtilities.makeCompactGrid(_credPanel, _credPanelRows, 2, 0, 0, 8, 4);

			Container contentPane = getContentPane();
			_credPanel.getParent().validate();
			contentPane.validate();
			contentPane.repaint();
			defaultDialog().pack();
			_providers.requestFocusInWindow();
		}
	}

	/**
	 * Fills the method combo box, where the first item added becomes selected and renders its
	 * panel through the listener. An empty or null list removes the selector row by rendering the
	 * credential fields, and focus goes to the domain field either way.
	 */
	private void setupLoginMethodList(List<LoginMethod> lmes) {
		_loginMethods.removeAllItems();
		// ListUtil.isEmpty is taken to cover null here, since a failed lookup posts null.
		if (!ListUtil.isEmpty(lmes)) {
			for (LoginMethod lme : lmes) {
				_loginMethods.addItem(lme);
			}
		} else {
			// Removing the selector only matters when it is shown; otherwise only focus moves.
			if (_loginMethods.getParent() == _credPanel) {
				renderCredPanel(null);
				_domain.requestFocusInWindow();
			} else {
				_domain.requestFocusInWindow();
			}
		}
	}

	/*
	 * Proxy Credentials
	 */
	private JComponent createProxyCredFields() {
		// Proxy user, password and Remember Password as a 3 × 2 grid.
		JPanel p = new JPanel(new SpringLayout());
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));

		p.add(new JLabel("Proxy User"));
		_proxyUser = new JTextField(8);
		_proxyUser.setToolTipText("User identifier required if authenticated by a proxy server.");
		_proxyUser.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				_proxyUser.selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		p.add(_proxyUser);

		p.add(new JLabel("Proxy password"));
		_proxyPassword = new JPasswordField(8);
		p.add(_proxyPassword);
		_proxyPassword.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				_proxyPassword.selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});

		p.add(new JLabel("Remember Password"));
		// Decides whether saveSettings stores the proxy password.
		_rememberProxyPassword = new JCheckBox();
		p.add(_rememberProxyPassword);
		_rememberProxyPassword.setMargin(new java.awt.Insets(0, -2, 0, 0));
		_rememberProxyPassword.setHorizontalAlignment(SwingConstants.LEFT);
		_rememberProxyPassword.setIconTextGap(16);
		_rememberProxyPassword.setToolTipText("Store the password for the user?");

		// Three label/field pairs, so three rows.
		SpringUtilities.makeCompactGrid(p, 3, 2, 0, 0, 8, 4);
		return p;
	}

	/**
	 * The Logging tab: one bordered grid pinned to the top.
	 */
	private JComponent createLoggingFields() {
		JPanel p = new JPanel(new SpringLayout());
		p.add(createLoggingSettingsFields());
		SpringUtilities.makeCompactGrid(p, 1, 1, 0, 0, 0, 2);
		JPanel cp = new JPanel(new BorderLayout());
		cp.add(p, BorderLayout.NORTH);
		return cp;
	}

	/**
	 * A directory field with a browse button, above an Enabled checkbox.
	 */
	private JComponent createLoggingSettingsFields() {
		JPanel p = new JPanel(new SpringLayout());
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));

		p.add(new JLabel("Directory"));
		JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT));
		_loggingDirectory = new JTextField(20);
		_loggingDirectory.setToolTipText("User identifier required if authenticated by a proxy server.");
		// Keeps the Enabled checkbox in step with the directory text: it is enabled and checked
		// only while the text names an existing directory, so typing a path character by character
		// switches it on once the path exists.
		_loggingDirectory.getDocument().addDocumentListener(new DocumentListener() {

			// Attribute changes do not change the text, so this only handles the empty case.
			@Override
			public void changedUpdate(DocumentEvent e) {
				if ((_loggingDirectory.getText() == null) || (_loggingDirectory.getText().length() == 0)) {
					_loggingEnabled.setSelected(false);
					_loggingEnabled.setEnabled(false);
				}
			}

			// After deleting text the remaining path is checked again; an empty field disables
			// logging.
			@Override
			public void removeUpdate(DocumentEvent e) {
				if ((_loggingDirectory.getText() != null) && (_loggingDirectory.getText().length() != 0)) {
					File f = new File(_loggingDirectory.getText());
					if (f.exists() && f.isDirectory()) {
						_loggingEnabled.setSelected(true);
						_loggingEnabled.setEnabled(true);
					} else {
						_loggingEnabled.setSelected(false);
						_loggingEnabled.setEnabled(false);
					}
				} else {
					_loggingEnabled.setSelected(false);
					_loggingEnabled.setEnabled(false);
				}
			}

			// Inserted text is checked the same way; an empty result cannot occur after an insert.
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (_loggingDirectory.getText() != null && _loggingDirectory.getText().length() > 0) {
					File f = new File(_loggingDirectory.getText());
					if (f.exists() && f.isDirectory()) {
						_loggingEnabled.setSelected(true);
						_loggingEnabled.setEnabled(true);
					} else {
						_loggingEnabled.setSelected(false);
						_loggingEnabled.setEnabled(false);
					}
				}
			}
		});
		pp.add(_loggingDirectory);

		// Opens a directory-only chooser that starts at the current text.
		JButton btn = new JButton("..");
		btn.setPreferredSize(new Dimension(20, 20));
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				// An empty field gives new File(""), which the chooser resolves itself.
				fc.setCurrentDirectory(_loggingDirectory.getText() == null ? new File(".") : new File(_loggingDirectory.getText()));
				fc.setDialogTitle("Logging Directory");
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setAcceptAllFileFilterUsed(false);

				// The chooser is modal over the logging panel.
				int returnVal = fc.showOpenDialog(p);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					// setText fires the document listener, which already checks and enables the
					// box for an existing directory.
					_loggingDirectory.setText(file.getAbsolutePath());
					_loggingEnabled.setEnabled(true);
				}
			}
		});
		pp.add(btn);
		p.add(pp);

		p.add(new JLabel("Enabled"));
		
		_loggingEnabled = new JCheckBox();
		p.add(_loggingEnabled);
		SpringUtilities.makeCompactGrid(p, 2, 2, 0, 0, 4, 4);
		
		return p;
	}

	/**
	 * Caps lock warning at the top left, security status at the top right, and the error label
	 * across both columns below.
	 */
	private JComponent createErrorInfo() {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		p.setPreferredSize(new Dimension(100, 36));

		_capsLock = new JLabel();
		_capsLock.setForeground(Color.RED);
		_capsLock.setFocusable(false);
		_capsLock.setFont(_capsLock.getFont().deriveFont(11.0f).deriveFont(Font.BOLD));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.NORTHWEST;
		p.add(_capsLock, c);

		_secureStatus = new JLabel();
		_secureStatus.setForeground(Color.RED);
		_secureStatus.setFocusable(false);
		_secureStatus.setFont(_secureStatus.getFont().deriveFont(11.0f).deriveFont(Font.BOLD));
		c.gridx = 1;
		c.gridy = 0;
		c.weighty = 0.5;
		c.anchor = GridBagConstraints.NORTHEAST;
		p.add(_secureStatus, c);

		// The label whose text the certificate checks compare by prefix.
		_error = new JLabel();
		_error.setForeground(Color.RED);
		_error.setFocusable(false);
		c.gridx = 0;
		c.gridy = 1;
		// Spans both columns so a long summary is not cut at the middle.
		c.gridwidth = 2;
		c.weighty = 0;
		c.anchor = GridBagConstraints.SOUTHWEST;
		p.add(_error, c);
		return p;
	}

	/**
	 * Login and Cancel as two equal-width cells.
	 */
	private JComponent createButtons() {
		JPanel p = new JPanel();
		JPanel pp = new JPanel(new GridLayout(1, 2));
		// Stored in a field because validation and trust changes enable and disable it.
		_loginButton = new JButton("Login");
		_loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAction(ACTION_LOGIN);
			}
		});
		pp.add(_loginButton);

		JButton b = new JButton("Cancel");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAction(ACTION_CANCEL);
			}
		});
		pp.add(b);
		p.add(pp);
		return p;
	}

	/*
	 * Exit Dialog
	 */
	private void exitForm(java.awt.event.WindowEvent evt) {
		// Same effect as pressing Cancel.
		setAction(ACTION_CANCEL);
	}

	/*
	 * Sets the selected action
	 */
	private void setAction(int action) {
		// Only a login is checked; cancel always closes.
		if (action == ACTION_LOGIN) {
			LoginMethod le = loginMethod();
			// Credential login, and the case of no method, need domain, user and password all
			// non-empty, so a dialog without a visible domain row needs setDomain before login
			// succeeds.
			if ((le == null) || (le.identityType() == LoginIdentity.Type.CREDENTIAL)) {
				// On failure the dialog stays open, shows the error and moves focus to the field
				// to fill.
				if (domain().length() == 0 || user().length() == 0 || password().length() == 0) {
					displayError("Must specify domain/user/password");
					setLocalFocus();
					return;
				}
			} else if (le.identityType() == LoginIdentity.Type.CERTIFICATE) {
				// StringUtil.length is used here for the domain.
				if (le.requiresDomain() && StringUtil.length(domain()) == 0) {
					displayError("Must specify domain");
					setLocalFocus();
					return;
				}
				// Only HTTP is rejected for certificate methods; TCP/IP passes this check.
				if (StringUtil.equals(transport(), TRANSPORT_HTTP)) {
					displayError(
							"Certificates can only be used with mutually trusted HTTPS (secure) connection. Select 'HTTPS' transport if you wish to use certificate login methods.");
					setLocalFocus();
					return;
				}
			}
		}

		// Recorded before dispose so the caller sees it once the blocking setVisible returns.
		_action = action;
		// Ends the modal loop, letting the caller's setVisible(true) return.
		dispose();
	}
	
}
