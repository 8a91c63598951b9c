/*
 * Tests that TcpTransportLayer.createSource reaches its destination through an HTTP CONNECT proxy,
 * sending Basic proxy credentials when given, and that a TLS source sends the CONNECT before its
 * handshake. The proxy records the request head for the assertions, then relays bytes both ways
 * between client and target.
 */
package arc.network.transport.tcp;

import static org.junit.jupiter.api.Assertions.*;

import arc.network.transport.DestinationEndPoint;
import arc.network.transport.NetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

public class TcpTransportLayerTest {

	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	/**
	 * A CONNECT proxy on 127.0.0.1 that records the request head, then joins the client to the
	 * requested target.
	 */
	public static class Proxy extends Thread {
		public final ServerSocket ss;
		/**
		 * Volatile because the proxy thread writes it and the test thread reads it.
		 */
		public volatile String head;

		public Proxy() throws Exception {
			// Bound in the constructor, so the port can be handed out at once; as a daemon the
			// thread never keeps the JVM alive.
			ss = new ServerSocket(0, 5, LO);
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try (Socket c = ss.accept()) {
				InputStream in = c.getInputStream();
				ByteArrayOutputStream h = new ByteArrayOutputStream();
				// One byte at a time up to the blank line, so nothing past the head is taken from
				// the client; ISO-8859-1 maps each byte to one char.
				while (!h.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
					int b = in.read();
					if (b < 0) {
						return;
					}
					h.write(b);
				}
				head = h.toString(StandardCharsets.ISO_8859_1);
				// Request line "CONNECT host:port HTTP/1.0": the second word, split on the colon.
				String[] target = head.split(" ")[1].split(":");
				try (Socket t = new Socket(target[0], Integer.parseInt(target[1]))) {
					c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
					// Target to client runs on its own thread, while this thread copies client to
					// target until the client's input ends.
					pipe(t.getInputStream(), c.getOutputStream());
					in.transferTo(t.getOutputStream());
				}
			} catch (Exception e) {
			}
		}

		private static void pipe(InputStream in, OutputStream out) {
			Thread t = new Thread(() -> {
				try {
					in.transferTo(out);
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	@Test
	void connectsThroughProxyWithCredentials() throws Throwable {
		DestinationEndPoint dep = TcpTransportLayer.INSTANCE.createDestination(LO, 0, false, -1, null);
		Thread target = new Thread(() -> {
			try {
				NetworkConnection nc = dep.accept();
				// Answers with the byte read plus one, so sending 41 gets 42 back.
				int b = nc.input().read();
				nc.output(-1).write(b + 1);
				nc.output(-1).flush();
				nc.close();
			} catch (Throwable t) {
			}
		});
		target.start();
		Proxy proxy = new Proxy();

		NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(null, 0, "127.0.0.1", dep.port(), LO,
				proxy.ss.getLocalPort(), "user", "secret", false, null, 5000);
		nc.setWaitTimeout(5000);
		nc.output(-1).write(41);
		nc.output(-1).flush();
		assertEquals(42, nc.input().read());
		nc.close();
		target.join(5000);
		dep.close();
		proxy.ss.close();

		// Expected header value: Base64 of user:secret.
		String auth = Base64.getEncoder().encodeToString("user:secret".getBytes());
		assertTrue(proxy.head.startsWith("CONNECT 127.0.0.1:" + dep.port() + " HTTP/1.0\r\n"), proxy.head);
		assertTrue(proxy.head.contains("\r\nProxy-Authorization: Basic " + auth + "\r\n"), proxy.head);
	}

	@Test
	void tlsTunnelFromAGivenLocalAddressSendsConnect() throws Throwable {
		Proxy proxy = new Proxy();
		int port;
		// Binding and closing a socket gives a port that refuses connections, so the proxy cannot
		// reach the target.
		try (ServerSocket ss = new ServerSocket(0, 1, LO)) {
			port = ss.getLocalPort();
		}
		// The target refuses, so the proxy closes and the TLS handshake fails; the CONNECT was sent.
		assertThrows(Exception.class, () -> TcpTransportLayer.INSTANCE.createSource(LO, 0, "127.0.0.1", port, LO,
				proxy.ss.getLocalPort(), null, null, true, SSLContext.getDefault(), 5000));
		// Waits for the proxy thread so head is set before it is checked.
		proxy.join(5000);
		proxy.ss.close();
		assertTrue(proxy.head.startsWith("CONNECT 127.0.0.1:" + port + " HTTP/1.0\r\n"), proxy.head);
	}
}
