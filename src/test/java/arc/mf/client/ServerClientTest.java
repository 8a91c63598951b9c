/*
 * Runs the client against one server fixture started once for the class and stopped after all
 * tests. It covers compressed calls over HTTP through a local recording proxy and over TCP/IP, a
 * shared session that stops working once its owner logs off, and HTTPS to a closed port.
 * Connections are built from a ConnectionSpec on the loopback address.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.network.transport.tcp.TcpTransportLayerTest;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the jobs' tests (OnlineRecallTest, LoginDialogTest, DestinationTransmitterTest) do not take:
 * compression, a proxy given to RemoteServer, log-off, and a refused HTTPS port.
 */
class ServerClientTest {

	/**
	 * Shared by all tests; its ports stay fixed for the class.
	 */
	static StandInFixture si;

	@BeforeAll
	static void start() throws Throwable {
		si = new StandInFixture();
	}

	@AfterAll
	static void stop() throws Throwable {
		si.stop();
	}

	static RemoteServer server(TransportType t, int port) {
		return new RemoteServer(new ConnectionSpec().setHostName("127.0.0.1").setPort(port).setTransportType(t).build());
	}

	@Test
	void compressedCallsOverHttpThroughAProxyAndOverTcp() throws Throwable {
		// The proxy records the request head it receives, so the tunnelling request can be checked
		// afterwards.
		TcpTransportLayerTest.Proxy proxy = new TcpTransportLayerTest.Proxy();
		for (TransportType t : new TransportType[] { TransportType.HTTP, TransportType.TCPIP }) {
			RemoteServer rs = server(t, t == TransportType.HTTP ? si.http : si.tcp);
			if (t == TransportType.HTTP) {
				// Only the HTTP connection goes through the proxy, with a user name and password;
				// TCP/IP connects directly.
				rs.setProxy(new ProxyDetails("127.0.0.1", proxy.ss.getLocalPort(), "p", "pw"));
			}
			ServerClient.Connection cxn = rs.open();
			cxn.setCompression(true);
			cxn.connect(new AuthenticationDetails(null, "users", "alice", "alice-pw"));
			assertEquals("alice@example.org", cxn.execute("user.self.describe").value("user/e-mail"));
			cxn.close();
		}
		proxy.ss.close();
		// The proxy must have received a CONNECT to the fixture's HTTP port that carries Basic
		// credentials.
		assertTrue(proxy.head.startsWith("CONNECT 127.0.0.1:" + si.http + " ") && proxy.head.contains("Basic cDpwdw==\r\n"), proxy.head);
	}

	@Test
	void logOffEndsTheSession() throws Throwable {
		ServerClient.Connection cxn = server(TransportType.HTTP, si.http).open();
		cxn.connect(new AuthenticationDetails(null, "users", "bob", "bob-pw"));
		// A second connection given the same session is served until the first logs off.
		ServerClient.Connection other = server(TransportType.HTTP, si.http).open();
		// Copies the first connection's private session into the second by reflection, so both use
		// one session.
		Field f = ServerClient.Connection.class.getDeclaredField("_session");
		f.setAccessible(true);
		f.set(other, f.get(cxn));
		assertEquals("bob", other.execute("user.self.describe").value("user/@user"));
		cxn.close();
		ServerClient.ExServer e = assertThrows(ServerClient.ExServer.class, () -> other.execute("user.self.describe"));
		assertTrue(e.message().startsWith("Not logged on"), e.message());
		other.close(true);
	}

	@Test
	void aRefusedHttpsPortIsExConnect() throws Throwable {
		// Binds a free port and closes it again, so nothing listens there and a connect is
		// refused.
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		// The TLS socket's own ConnectException; HTTP's refusal is in DestinationTransmitterTest.
		assertThrows(RemoteServer.ExConnect.class, () -> server(TransportType.HTTPS, port).open());
	}
}
