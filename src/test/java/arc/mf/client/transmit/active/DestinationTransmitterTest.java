/*
 * Tests DestinationTransmitter by copying a local folder tree to one server started for the whole
 * class, and by checking that failures come out of waitToComplete. The server keeps each transmit
 * session's content under data/<session id>, so each pass uses its own session id and compares
 * that folder with the source tree. The static directory, server and ports are set once in start()
 * before any test runs, and the server is stopped after all of them.
 */
package arc.mf.client.transmit.active;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.AuthenticationDetails;
import arc.mf.client.RemoteServer;
import arc.mf.client.transmit.TransmitChannelStatistics;
import arc.mf.client.transmit.TransmitDestinationStatistics;

import standin.StandInServer;
import transmit.TransmitFolderExample;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DestinationTransmitterTest {

	/**
	 * Temporary root: its data subfolder is the server's storage, and the test source trees are
	 * built beside it under src.
	 */
	static Path dir;
	static StandInServer server;
	static int http;
	static int tcp;

	@BeforeAll
	static void start() throws Throwable {
		dir = Files.createTempDirectory("transmit");
		Files.createDirectories(dir.resolve("data"));
		server = new StandInServer(dir.resolve("data").toFile(), new File("stubs/stand-in-settings.xml"));
		// Port 0 lets the system choose a free port; the chosen number is returned and kept for
		// building endpoints.
		http = server.listenHttp(0, null);
		tcp = server.listenTcp(0);
	}

	@AfterAll
	static void stop() throws Throwable {
		server.stop();
	}

	/**
	 * Loopback endpoint with fixed credentials in the users domain; the test below expects
	 * nbConnections channels in the channel statistics (2 or 1).
	 */
	static TransmitFolderExample.EndPoint endPoint(boolean useHttp, int port, int nbConnections) {
		return new TransmitFolderExample.EndPoint("127.0.0.1", port, useHttp,
				new AuthenticationDetails(null, "users", "alice", "alice-pw"), nbConnections);
	}

	/**
	 * Every path under root, relative to it and sorted, so two trees compare equal whatever order
	 * the walk visits them in; root itself appears as the empty string.
	 */
	static List<String> tree(Path root) throws Throwable {
		try (Stream<Path> s = Files.walk(root)) {
			return s.map(p -> root.relativize(p).toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void transmitsAFolderAndReportsStatistics() throws Throwable {
		Path src = Files.createDirectories(dir.resolve("src/a/b"));
		// Fixed seed keeps the content repeatable; at a part size of 4096 the 10000 bytes split as
		// 4096, 4096 and 1808.
		byte[] big = new byte[10000];
		new Random(1).nextBytes(big);
		Files.write(src.resolve("big"), big); // Three parts of 4096 bytes at most.
		Files.write(src.getParent().resolve("small"), "small".getBytes());
		Files.write(src.getParent().resolve("empty"), new byte[0]);
		// A relative link to a/small; after the copy the link text must still read ../small rather
		// than a resolved path.
		Files.createSymbolicLink(src.resolve("link"), Paths.get("../small"));
		// An empty folder, so the tree comparison also covers a collection that holds no files.
		Files.createDirectories(dir.resolve("src/c"));
		Path root = dir.resolve("src");
		// With checksums on two HTTP connections, and without on one TCP/IP connection.
		for (boolean checkSum : new boolean[] { true, false }) {
			// Each pass gets its own session id, so the second copy lands in its own folder and
			// the trees cannot mix.
			String tid = "copy-" + checkSum;
			DestinationTransmitter dt = TransmitFolderExample.transmit(root, new TransmitFolderExample.Session(tid),
					checkSum ? endPoint(true, http, 2) : endPoint(false, tcp, 1), checkSum, 4096);
			Path copy = dir.resolve("data").resolve(tid);
			assertEquals(tree(root), tree(copy));
			assertArrayEquals(big, Files.readAllBytes(copy.resolve("a/b/big")));
			assertArrayEquals("small".getBytes(), Files.readAllBytes(copy.resolve("a/small")));
			assertEquals(0, Files.size(copy.resolve("a/empty")));
			assertEquals(Paths.get("../small"), Files.readSymbolicLink(copy.resolve("a/b/link")));

			TransmitDestinationStatistics ds = dt.statistics();
			List<TransmitChannelStatistics> cs = dt.channelStatistics();
			// For the nine items: collections a, a/b and c, big as three parts, small and empty,
			// and the link.
			assertEquals(checkSum ? 2 : 1, cs.size());
			// Nothing may be left waiting once transmit has returned.
			assertTrue(ds.toString().contains("queued: 0"), ds.toString());
			// 3 collections, 3 parts, 2 objects and a symlink.
			assertEquals(9, cs.stream().mapToLong(c -> Long.parseLong(c.toString().split(" ")[0])).sum());
		}
	}

	@Test
	void anErrorReplyEndsWaitToCompleteWithTheError() throws Throwable {
		// One connection, so the failed task is also the last to end.
		DestinationTransmitter dt = new DestinationTransmitter(new TransmitFolderExample.Session("bad"), true,
				endPoint(true, http, 1));
		// A path that climbs out of the session is refused by the server, and that error reply is
		// what waitToComplete rethrows.
		dt.transmitCollection(1, "../outside", null);
		// No more work follows, so waitToComplete can end once the one queued task has ended.
		dt.terminate();
		ExTransmitRemoteError e = assertThrows(ExTransmitRemoteError.class, dt::waitToComplete);
		assertTrue(e.getMessage().contains("outside the transmit session"), e.getMessage());
	}

	@Test
	void aRefusedConnectionEndsWaitToCompleteWithTheError() throws Throwable {
		// Binding and then closing a socket yields a port that nothing listens on, so the
		// connection is refused.
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		DestinationTransmitter dt = new DestinationTransmitter(new TransmitFolderExample.Session("refused"), false,
				endPoint(true, port, 2));
		dt.terminate();
		// The connect failure comes out as RemoteServer.ExConnect, not as a remote transmit error.
		assertThrows(RemoteServer.ExConnect.class, dt::waitToComplete);
	}
}
