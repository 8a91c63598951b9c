package arc.mf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.xml.XmlDoc;

import java.net.ServerSocket;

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
