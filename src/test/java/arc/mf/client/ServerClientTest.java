package arc.mf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.xml.XmlDoc;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerClientTest {

	static StandInFixture si;

	@BeforeAll
	static void start() throws Throwable {
		si = new StandInFixture();
	}

	@AfterAll
	static void stop() throws Throwable {
		si.stop();
	}

	static ServerClient.Connection open(TransportType t, int port) throws Throwable {
		return new RemoteServer(new ConnectionSpec().setHostName("127.0.0.1").setPort(port).setTransportType(t).build()).open();
	}

	@Test
	void logOnAndCallOverEachTransportWithAndWithoutCompression() throws Throwable {
		TransportType[] ts = { TransportType.HTTP, TransportType.HTTPS, TransportType.TCPIP };
		int[] ports = { si.http, si.https, si.tcp };
		for (int i = 0; i < ts.length; i++) {
			for (boolean compress : new boolean[] { false, true }) {
				ServerClient.Connection cxn = open(ts[i], ports[i]);
				cxn.setCompression(compress);
				cxn.connect(new AuthenticationDetails(null, "users", "alice", "alice-pw"));
				assertEquals("alice@example.org", cxn.execute("user.self.describe").value("user/e-mail"));
				// Arguments as a document rooted at <args> and as a bare element give the same call.
				XmlDoc.Element re = cxn.execute("posix.fs.asset.mount.describe", "<args><name>projects</name></args>");
				assertEquals(re.toString(), cxn.execute("posix.fs.asset.mount.describe", "<name>projects</name>").toString());
				assertTrue(re.longValue("mount/collection", null) > 0);
				cxn.close();

				cxn = open(ts[i], ports[i]);
				cxn.connect(new AuthenticationDetails(null, "a1b2c3d4e5f60718"));
				assertEquals("manager", cxn.execute("user.self.describe").value("user/@user"));
				cxn.close();
			}
		}
	}

	@Test
	void serviceErrorsArriveAsExServer() throws Throwable {
		ServerClient.Connection cxn = open(TransportType.HTTP, si.http);
		ServerClient.ExServer e = assertThrows(ServerClient.ExServer.class,
				() -> cxn.connect(new AuthenticationDetails(null, "users", "alice", "wrong")));
		assertTrue(e.message().startsWith("Authentication failure"), e.message());
		e = assertThrows(ServerClient.ExServer.class, () -> cxn.execute("user.self.describe"));
		assertTrue(e.message().startsWith("Not logged on"), e.message());
		cxn.connect(new AuthenticationDetails(null, "users", "bob", "bob-pw"));
		e = assertThrows(ServerClient.ExServer.class,
				() -> cxn.execute("asset.preparation.request.describe", "<id>999</id>"));
		assertEquals("Asset preparation request not found: 999", e.message());
		cxn.close();
		// After logoff the session is gone.
		assertThrows(Throwable.class, () -> cxn.execute("user.self.describe"));
	}

	@Test
	void refusedPortIsExConnect() throws Throwable {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		assertThrows(RemoteServer.ExConnect.class, () -> new RemoteServer("127.0.0.1", port, true, false).open());
		assertThrows(RemoteServer.ExConnect.class, () -> open(TransportType.HTTPS, port));
	}

	@Test
	void trustOfHttpsServers() throws Throwable {
		try {
			// Java's system trust does not know the stand-in's certificate; allowing untrusted
			// servers does not ask.
			SecurityRepositories.loadJavaSystemTrustRepository();
			assertThrows(javax.net.ssl.SSLException.class, () -> open(TransportType.HTTPS, si.https));
			new RemoteServer(new ConnectionSpec().setHostName("127.0.0.1").setPort(si.https)
					.setTransportType(TransportType.HTTPS).setAllowUntrustedServer(true).build()).open().close();
		} finally {
			SecurityRepositories.loadAtermTrustRepository();
		}
	}

	@Test
	void throughAProxy() throws Throwable {
		List<String> seen = new CopyOnWriteArrayList<String>();
		TransportType[] ts = { TransportType.HTTP, TransportType.HTTPS, TransportType.TCPIP };
		int[] ports = { si.http, si.https, si.tcp };
		try (ServerSocket proxy = proxy(seen)) {
			for (int i = 0; i < ts.length; i++) {
				RemoteServer rs = new RemoteServer(
						new ConnectionSpec().setHostName("127.0.0.1").setPort(ports[i]).setTransportType(ts[i]).build());
				rs.setProxy(new ProxyDetails("127.0.0.1", proxy.getLocalPort(), "p", "pw"));
				ServerClient.Connection cxn = rs.open();
				cxn.connect(new AuthenticationDetails(null, "users", "bob", "bob-pw"));
				assertEquals("bob", cxn.execute("user.self.describe").value("user/@user"));
				cxn.close();
				assertEquals("CONNECT 127.0.0.1:" + ports[i] + " HTTP/1.0 Basic cDpwdw==", seen.get(i));
			}
		}
	}

	/**
	 * An HTTP proxy: it notes each tunnel's request line and credentials, then passes the bytes on
	 * to the server that the line names.
	 */
	static ServerSocket proxy(List<String> seen) throws Throwable {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket c = ss.accept();
					InputStream in = c.getInputStream();
					StringBuilder head = new StringBuilder();
					while (!head.toString().endsWith("\n\r\n")) {
						head.append((char) in.read());
					}
					String[] lines = head.toString().split("\r?\n");
					String auth = Arrays.stream(lines).filter(l -> l.startsWith("Proxy-Authorization:")).findFirst().orElse(": none");
					seen.add(lines[0] + " " + auth.substring(auth.indexOf(": ") + 2));
					String[] target = lines[0].split(" ")[1].split(":");
					Socket s = new Socket(target[0], Integer.parseInt(target[1]));
					c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
					new Thread(() -> pipe(s, c)).start();
					new Thread(() -> pipe(c, s)).start();
				}
			} catch (Throwable e) {
				// Closed.
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (Throwable e) {
		} finally {
			try {
				from.close();
				to.close();
			} catch (Throwable e) {
			}
		}
	}

	@Test
	void executeWithProtocolHandsOverTheStreams() throws Throwable {
		si.server.addService("test.echo", true, (call, args, w) -> call.setProtocol((os, is) -> {
			os.write(is.read() + 1);
			os.flush();
		}));
		for (int port : new int[] { si.http, si.tcp }) {
			ServerClient.Connection cxn = open(port == si.tcp ? TransportType.TCPIP : TransportType.HTTP, port);
			cxn.connect(new AuthenticationDetails(null, "users", "bob", "bob-pw"));
			int[] got = new int[1];
			cxn.executeWithProtocol("test.echo", null, (os, is) -> {
				os.write(41);
				os.flush();
				got[0] = is.read();
			});
			assertEquals(42, got[0]);
		}
	}
}
