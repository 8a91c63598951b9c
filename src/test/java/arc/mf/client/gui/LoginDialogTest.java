/*
 * Drives the Swing login dialog without showing it. Every access runs on the event thread through
 * edt(), private components are reached by reflection, and leaving a field is imitated by calling
 * the dialog's own focus listeners. One fixture server serves the class. Each test gets a new
 * settings folder inside the fixture folder, named in the settings property before the test and
 * cleared after it. Work the dialog starts in the background is awaited with waitFor. Results are
 * read from the dialog's action, error text and gathered details, then used to open real
 * connections.
 */
package arc.mf.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.RemoteServer;
import arc.mf.client.SecurityRepositories;
import arc.mf.client.ServerClient;
import arc.mf.client.StandInFixture;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The login dialog against the stand-in server; needs a display (Xvfb on these machines). The
 * dialog is filled by code and never shown, so nothing blocks.
 */
class LoginDialogTest {

	private static StandInFixture _fx;
	private Path _settings;

	@BeforeAll
	static void start() throws Throwable {
		_fx = new StandInFixture();
	}

	@AfterAll
	static void stop() throws Throwable {
		_fx.stop();
	}

	@BeforeEach
	void settings() throws Throwable {
		// A new folder per test, so saved settings and key stores do not carry into other tests;
		// it is removed with the fixture folder.
		_settings = Files.createTempDirectory(_fx.dir, "settings");
		System.setProperty(LocalProperties.PROPERTY_DIRECTORY, _settings.toString());
	}

	@AfterEach
	void clear() {
		// Cleared, not restored; the fixture's stop() later restores the value that was there
		// before the fixture was made.
		System.clearProperty(LocalProperties.PROPERTY_DIRECTORY);
	}

	@Test
	void logsOnWithWhatItGathers() throws Throwable {
		LoginDialog ld = dialog("127.0.0.1", _fx.http, "users", "alice", "alice-pw");
		// doClick runs the Login button's action synchronously on the event thread.
		edt(() -> click(ld, "_loginButton"));
		assertEquals(LoginDialog.ACTION_LOGIN, ld.action());

		// The connection is built only from what the dialog gathered.
		RemoteServer rs = new RemoteServer(ld.connectionDetails());
		rs.setProxy(ld.proxyDetails());
		ServerClient.Connection cxn = rs.open();
		cxn.setCompression(ld.compressXML());
		cxn.connect(ld.authenticationDetails());
		assertEquals("alice", cxn.execute("user.self.describe").value("user/@user"));
		cxn.close();
	}

	@Test
	void looksUpTheDomainsProviders() throws Throwable {
		LoginDialog ld = dialog("127.0.0.1", _fx.http, "users", "carol", "carol-pw");
		JComboBox<?> providers = field(ld, "_providers");
		// Leaving the domain field starts the providers look-up. The combo box is only counted as
		// ready once it holds both providers and sits in a container.
		edt(() -> blur(field(ld, "_domain")));
		waitFor(() -> providers.getItemCount() == 2 && providers.getParent() != null);
		assertEquals("Directory", edt(() -> providers.getItemAt(0).toString()));
		// The user name sent carries the chosen provider, so changing the selection changes it.
		assertEquals("ldap:carol", edt(() -> ld.authenticationDetails().userName()));
		edt(() -> {
			providers.setSelectedIndex(1);
			return null;
		});
		assertEquals("partner-true/saml:carol", edt(() -> ld.authenticationDetails().userName()));
		edt(() -> {
			// Back to the first provider before connecting.
			providers.setSelectedIndex(0);
			return null;
		});
		ServerClient.Connection cxn = new RemoteServer(ld.connectionDetails()).open();
		cxn.connect(ld.authenticationDetails());
		cxn.close();
	}

	@Test
	void looksUpLoginMethodsAndLogsOnWithARepositoryCertificate() throws Throwable {
		// A key store in this test's settings folder, which the dialog offers as the repository
		// identity.
		StandInFixture.keytool("-genkeypair", "-alias", "alice", "-keyalg", "EC", "-dname", "CN=alice, O=Org", "-validity", "2",
				"-keystore", _settings.resolve("identity.p12").toString(), "-storepass", "changeit", "-storetype", "PKCS12");
		LoginDialog ld = dialog("127.0.0.1", _fx.https, "", "", "");
		JComboBox<?> methods = field(ld, "_loginMethods");
		JComboBox<?> certs = field(ld, "_certs");
		// All four changes run in one event-thread job, so the dialog reacts to their final state.
		edt(() -> {
			((JComboBox<?>) field(ld, "_transport")).setSelectedItem(LoginDialog.TRANSPORT_HTTPS);
			((JTextComponent) field(ld, "_port")).setText(String.valueOf(_fx.https));
			((JCheckBox) field(ld, "_allowUntrustedServer")).setSelected(true);
			((JCheckBox) field(ld, "_useCertificates")).setSelected(true);
			return null;
		});
		// The repository's identity is offered.
		assertEquals(LoginDialog.ATERM_IDENTITY_ALIAS + " (alice) ", edt(() -> certs.getItemAt(0).toString()));
		// The login methods arrive from a background look-up.
		waitFor(() -> methods.getItemCount() == 2);
		assertEquals("[password, certificate]", edt(() -> "[" + methods.getItemAt(0) + ", " + methods.getItemAt(1) + "]"));

		// Leaving the port field with the same settings keeps the list and the user's choice.
		edt(() -> {
			methods.setSelectedIndex(1);
			// blur returns null, which serves as the job's result.
			return blur(field(ld, "_port"));
		});
		assertEquals(2, (int) edt(methods::getItemCount));
		assertEquals("certificate", edt(() -> methods.getSelectedItem().toString()));

		// A certificate method that requires a domain refuses Login without one.
		edt(() -> click(ld, "_loginButton"));
		assertEquals("Must specify domain", ld.error());
		// The refused login leaves the action at 0.
		assertEquals(0, ld.action());

		// The client certificate logs on the user whose settings name it, in that user's domain only.
		edt(() -> {
			ld.setDomain("system");
			return click(ld, "_loginButton");
		});
		assertEquals(LoginDialog.ACTION_LOGIN, ld.action());
		ServerClient.Connection cxn = new RemoteServer(ld.connectionDetails()).open();
		// With the domain set to system, the otherwise valid certificate fails authentication.
		ServerClient.ExServer e = assertThrows(ServerClient.ExServer.class, () -> cxn.connect(ld.authenticationDetails()));
		assertTrue(e.message().startsWith("Authentication failure"));
		edt(() -> {
			ld.setDomain("users");
			return null;
		});
		cxn.connect(ld.authenticationDetails());
		assertEquals("alice", cxn.execute("user.self.describe").value("user/@user"));
		cxn.close();

		// Listed after the certificate method, as another server may list it, the password method stays chosen.
		assertEquals("password", edt(() -> {
			// Moves password to the end of the list and selects it there.
			JComboBox<Object> m = field(ld, "_loginMethods");
			Object password = m.getItemAt(0);
			m.removeItemAt(0);
			m.addItem(password);
			m.setSelectedIndex(1);
			return m.getSelectedItem().toString();
		}));
	}

	@Test
	void trustButtonsChooseTheTrustStore() throws Throwable {
		LoginDialog ld = dialog("127.0.0.1", _fx.https, "users", "alice", "alice-pw");
		edt(() -> {
			((JComboBox<?>) field(ld, "_transport")).setSelectedItem(LoginDialog.TRANSPORT_HTTPS);
			((JTextComponent) field(ld, "_port")).setText(String.valueOf(_fx.https));
			((JCheckBox) field(ld, "_useCertificates")).setSelected(true);
			return null;
		});
		// The program's own trust store, here empty, is the default.
		assertEquals("No local trust certificates installed.", lookUp(ld));
		// The JDK's default trust store does not hold the fixture's self-made certificate, so
		// validation fails.
		edt(() -> click(ld, "_javaTrustStore"));
		assertEquals("Failed to validate server certificate.", lookUp(ld));
		edt(() -> click(ld, "_atermTrustStore"));
		assertEquals("No local trust certificates installed.", lookUp(ld));
	}

	@Test
	void dropsALookUpThatTheUserOvertakes() throws Throwable {
		LoginDialog ld = dialog("127.0.0.1", _fx.http, "system", "manager", "change_me");
		// A listener that only accepts, so the HTTPS look-up stays connected but unanswered until
		// the piping below starts.
		try (ServerSocket slow = new ServerSocket(0)) {
			edt(() -> {
				((JComboBox<?>) field(ld, "_transport")).setSelectedItem(LoginDialog.TRANSPORT_HTTPS);
				((JTextComponent) field(ld, "_port")).setText(String.valueOf(slow.getLocalPort()));
				((JCheckBox) field(ld, "_useCertificates")).setSelected(true);
				click(ld, "_javaTrustStore");
				return blur(field(ld, "_port"));
			});
			// While the server is slow to answer, the user turns to HTTP; then the server's
			// certificate, untrusted by Java's trust store, fails the look-up.
			Socket in = slow.accept();
			edt(() -> {
				((JComboBox<?>) field(ld, "_transport")).setSelectedItem(LoginDialog.TRANSPORT_HTTP);
				((JTextComponent) field(ld, "_port")).setText(String.valueOf(_fx.http));
				return null;
			});
			// The held connection is then relayed to the real HTTPS port, so the look-up goes on
			// and fails on the certificate.
			Socket out = new Socket("127.0.0.1", _fx.https);
			pipe(in, out);
			pipe(out, in);
			// Until the look-up has ended; what it left the event thread has run by then.
			waitFor(() -> Thread.getAllStackTraces().values().stream()
					.noneMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().endsWith("$LookupLoginMethods"))));
			// The failure must not show, since the settings it was started for were overtaken.
			assertEquals("", edt(ld::error));
			edt(() -> click(ld, "_loginButton"));
			assertEquals(LoginDialog.ACTION_LOGIN, ld.action());
		} finally {
			// Runs even when the test fails, reloading the program's own trust repository after
			// the Java trust store was chosen.
			SecurityRepositories.loadAtermTrustRepository();
		}
	}

	@Test
	void keepsTheSettings() throws Throwable {
		File logs = Files.createDirectories(_settings.resolve("logs")).toFile();
		LoginDialog ld = dialog("127.0.0.1", _fx.http, "users", "alice", "alice-pw");
		edt(() -> {
			((JComboBox<?>) field(ld, "_transport")).setSelectedItem(LoginDialog.TRANSPORT_TCPIP);
			((AbstractButton) field(ld, "_compressXML")).setSelected(true);
			((JTextComponent) field(ld, "_proxyServer")).setText("proxy.test");
			((JTextComponent) field(ld, "_proxyServerPort")).setText("3128");
			((JTextComponent) field(ld, "_proxyPassword")).setText("pp");
			((AbstractButton) field(ld, "_rememberProxyPassword")).setSelected(true);
			((JTextComponent) field(ld, "_loggingDirectory")).setText(logs.getPath());
			// 22 servers are saved in turn. Only 20 are kept, newest first, so host-21 leads,
			// host-2 is last, and host-0 and host-1 are dropped.
			for (int i = 0; i < 22; i++) {
				((JComboBox<?>) field(ld, "_server")).setSelectedItem("host-" + i);
				ld.saveSettings();
			}
			return null;
		});
		// A null server leaves every field as loaded from the saved settings.
		LoginDialog ld2 = dialog(null, 0, null, null, null);
		JComboBox<?> servers = field(ld2, "_server");
		assertEquals(20, (int) edt(servers::getItemCount));
		assertEquals("host-21 host-2", edt(() -> servers.getItemAt(0) + " " + servers.getItemAt(19)));
		// The port was never set here; 1967 is what the reloaded dialog reports for TCP/IP.
		assertEquals("host-21 TCP/IP 1967 true", edt(() -> ld2.server() + " " + ld2.transport() + " " + ld2.port() + " " + ld2.compressXML()));
		assertEquals("proxy.test 3128 pp", edt(() -> ld2.proxyServer() + " " + ld2.proxyPort() + " " + ld2.proxyPassword()));
		assertEquals(logs, ld2.loggingDir());
		assertTrue(ld2.loggingEnabled());
	}

	@Test
	void refusesIncompleteLoginAndMapsARefusedConnection() throws Throwable {
		// The empty password makes the dialog refuse to log in.
		LoginDialog ld = dialog("127.0.0.1", _fx.http, "users", "alice", "");
		edt(() -> click(ld, "_loginButton"));
		assertEquals("Must specify domain/user/password", ld.error());
		assertEquals(0, ld.action());

		int port;
		// A free port closed again, so the connection is refused.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		edt(() -> {
			((JTextComponent) field(ld, "_port")).setText(String.valueOf(port));
			return null;
		});
		Throwable t = assertThrows(Throwable.class, () -> new RemoteServer(ld.connectionDetails()).open());
		// The mapper turns the refusal into the dialog's user-facing message.
		ld.displayFailure(new ConnectionFailureMapper(ld).mapThrowable(t));
		assertEquals("Cannot establish connection to server.", ld.error());
	}

	/**
	 * A dialog as a caller makes it, then filled by code; null values are left as loaded.
	 */
	private LoginDialog dialog(String server, int port, String domain, String user, String password) throws Throwable {
		return edt(() -> {
			LoginDialog ld = new LoginDialog(LoginDialog.TYPE_DOMAIN_USER, null, "Login", null, "<html>Test</html>");
			LoginDialog.setDefaultDialog(ld);
			// Reads the settings from the folder the property currently names, which is this
			// test's folder.
			ld.loadSettings();
			if (server != null) {
				((JComboBox<?>) field(ld, "_server")).setSelectedItem(server);
				((JTextComponent) field(ld, "_port")).setText(String.valueOf(port));
				ld.setDomain(domain);
				((JTextComponent) field(ld, "_user")).setText(user);
				((JTextComponent) field(ld, "_password")).setText(password);
			}
			return ld;
		});
	}

	/**
	 * The failure that the dialog's own look-up of the login methods shows, started as leaving the
	 * port field starts it.
	 */
	private static String lookUp(LoginDialog ld) throws Throwable {
		edt(() -> blur(field(ld, "_port")));
		waitFor(() -> !ld.error().isEmpty());
		return ld.error();
	}

	/**
	 * Passes what one socket reads on to the other, in the background.
	 */
	private static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try {
				// Copies until the source reaches end of stream, then half-closes the target so
				// its peer sees the end while still able to send. An IOException, once the sockets
				// close, ends the thread quietly.
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
			}
		}).start();
	}

	private static Object click(LoginDialog ld, String button) throws Throwable {
		((AbstractButton) field(ld, button)).doClick();
		return null;
	}

	/**
	 * The dialog's own reaction to the component losing the focus.
	 */
	private static Object blur(Component c) {
		for (FocusListener l : c.getFocusListeners()) {
			// The name prefix also matches the dialog's nested and anonymous classes, so only
			// their listeners run and Swing's own are skipped.
			if (l.getClass().getName().startsWith(LoginDialog.class.getName())) {
				l.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST));
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(LoginDialog ld, String name) throws Throwable {
		// Finds only fields declared in LoginDialog itself.
		Field f = LoginDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(ld);
	}

	private interface Job<T> {
		T call() throws Throwable;
	}

	/**
	 * Runs a job on the event thread and waits for it; any throwable is caught inside and rethrown
	 * on the caller's thread. invokeAndWait refuses calls made from the event thread itself.
	 */
	private static <T> T edt(Job<T> c) throws Throwable {
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Throwable> e = new AtomicReference<Throwable>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Throwable t) {
				e.set(t);
			}
		});
		if (e.get() != null) {
			throw e.get();
		}
		return r.get();
	}

	private static void waitFor(Job<Boolean> c) throws Throwable {
		// Each check runs on the event thread, after events already queued; it fails after ten
		// seconds and checks every 50 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!edt(c)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

}
