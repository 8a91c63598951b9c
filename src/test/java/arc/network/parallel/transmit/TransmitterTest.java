/*
 * Tests the parallel Transmitter against a ReceiverSocketServer on loopback. Whole streams must
 * reach the receiver intact across several data channels, a channel that fails on its first write
 * must be replaced without losing data, and the receiver must close connections that end and, on
 * stop, the ones still open. A counting connector wraps plain TCP so tests can see how many
 * connections were opened and can inject one broken connection. Each stream is announced by
 * openStream with metadata, sent in chunks, then closed; the file receiver maps each stream to a
 * numbered file.
 */
package arc.network.parallel.transmit;

import static org.junit.jupiter.api.Assertions.*;

import arc.io.NetworkDataBuffer;
import arc.network.parallel.HostAndPort;
import arc.network.parallel.NetworkConfiguration;
import arc.network.parallel.NetworkConnection;
import arc.network.parallel.NetworkConnector;
import arc.network.parallel.TcpNetworkConnector;
import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.packet.NetworkPacketProcessor;
import arc.network.parallel.packet.NetworkPacketReceiver;
import arc.network.parallel.receive.MemoryNetworkPacketReceiver;
import arc.network.parallel.receive.ReceiverSocketListener;
import arc.network.parallel.receive.ReceiverSocketServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransmitterTest {

	private static final InetAddress LO = InetAddress.getLoopbackAddress();
	private static final NetworkConfiguration CFG = new NetworkConfiguration(64 * 1024, 16, 3);

	/** Writes each stream to a file whose length the metadata gives. */
	static class FileReceiver implements NetworkPacketReceiver {
		/**
		 * Files indexed by stream id minus one; closed keeps ids in the order their streams were
		 * closed.
		 */
		final File dir;
		final List<RandomAccessFile> files = new ArrayList<>();
		final List<Long> closed = new ArrayList<>();

		FileReceiver(File dir) { this.dir = dir; }

		public synchronized long openStream(NetworkDataBuffer db) throws IOException {
			// Files are named stream0, stream1, ... in open order; the length is set up front from
			// the first long of the metadata, so packets can be written at any offset in any
			// order.
			RandomAccessFile f = new RandomAccessFile(new File(dir, "stream" + files.size()), "rw");
			f.setLength(db.getLong());
			files.add(f);
			// The new list size becomes the id, so ids start at 1 and id - 1 indexes the list.
			return files.size();
		}

		public void receive(long id, NetworkPacket p) throws IOException {
			RandomAccessFile f;
			// The list is read under the receiver's lock, then the write happens under the file's
			// own lock: different streams can be written at once while seek and write on one file
			// stay paired.
			synchronized (this) {
				f = files.get((int) id - 1);
			}
			synchronized (f) {
				f.seek(p.offset());
				f.write(p.data(), 0, p.size());
			}
		}

		public synchronized void close(long id) throws IOException {
			files.get((int) id - 1).close();
			closed.add(id);
		}
	}

	/** Counts the connections, and gives one that fails on its first write. */
	static class Connector implements NetworkConnector {
		final NetworkConnector tcp = new TcpNetworkConnector(null, 5000);
		final AtomicInteger opened = new AtomicInteger();
		final int failing;

		Connector(int failing) { this.failing = failing; }

		public NetworkConnection open(HostAndPort hp) throws IOException {
			NetworkConnection nc = tcp.open(hp);
			// Every open is counted; only the open whose count equals failing is wrapped, and
			// since counts start at 1, failing 0 never breaks a connection.
			if (opened.incrementAndGet() != failing) {
				return nc;
			}
			return new NetworkConnection() {
				public InputStream input() throws IOException { return nc.input(); }
				// OutputStream's array writes go through write(int) by default, so any write on
				// this output throws; input and close pass through to the real connection.
				public OutputStream output() {
					return new OutputStream() {
						public void write(int b) throws IOException { throw new IOException("broken channel"); }
					};
				}
				public void close() throws IOException { nc.close(); }
			};
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0, 1, LO)) {
			return ss.getLocalPort();
		}
	}

	/**
	 * Content is random but seeded by its size, so it is repeatable; the metadata carries the
	 * size, which FileReceiver reads back. Sent in chunks of 100,000 bytes: 300,000 goes as three,
	 * and 5,242,897 as 52 full chunks and one of 42,897.
	 */
	private static byte[] send(Transmitter t, int size) throws IOException {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		NetworkDataBuffer meta = new NetworkDataBuffer(8);
		meta.putLong(size);
		long id = t.openStream(meta);
		for (int off = 0; off < size; off += 100_000) {
			t.send(id, data, off, Math.min(100_000, size - off));
		}
		t.close(id);
		return data;
	}

	@Test
	void streamsArriveWholeOverThreeDataChannels(@TempDir File dir) throws Throwable {
		FileReceiver fr = new FileReceiver(dir);
		int port = freePort();
		ReceiverSocketServer rs = new ReceiverSocketServer(LO, port, -1, null, CFG, fr);
		rs.start();
		Connector c = new Connector(0);
		MemoryNetworkPacketReceiver replies = new MemoryNetworkPacketReceiver();
		Transmitter t = new Transmitter(c, new HostAndPort("127.0.0.1", port), CFG, replies);
		byte[] a = send(t, 5 * 1024 * 1024 + 17);
		byte[] b = send(t, 300_000);
		t.terminate();
		rs.stop();
		rs.waitUntilTerminated();

		assertTrue(t.terminated());
		assertEquals(4, c.opened.get());
		// Both streams were closed on the receiving side, in the order they were sent.
		assertEquals(List.of(1L, 2L), fr.closed);
		assertArrayEquals(a, Files.readAllBytes(new File(dir, "stream0").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(dir, "stream1").toPath()));
	}

	@Test
	void failedDataChannelIsReplacedAndNothingIsLost() throws Throwable {
		MemoryNetworkPacketReceiver mr = new MemoryNetworkPacketReceiver();
		int port = freePort();
		ReceiverSocketServer rs = new ReceiverSocketServer(LO, port, -1, null, CFG, mr);
		rs.start();
		// The third connection opened fails on its first write.
		Connector c = new Connector(3);
		Transmitter t = new Transmitter(c, new HostAndPort("127.0.0.1", port), CFG, new MemoryNetworkPacketReceiver());
		send(t, 4 * 1024 * 1024);
		// Still three channels after the failure, because the broken one was replaced.
		assertEquals(3, t.numberOfChannels());
		t.terminate();
		rs.stop();

		// One more open than the four of the clean run: the replacement.
		assertEquals(5, c.opened.get());
		// Every byte arrived in spite of the broken channel.
		assertEquals(4 * 1024 * 1024, mr.totalReceived());
	}

	@Test
	void receiverClosesEndedConnectionsAndOnStopTheOpenOnes() throws Throwable {
		int port = freePort();
		ReceiverSocketServer rs = new ReceiverSocketServer(LO, port, -1, null, CFG, new MemoryNetworkPacketReceiver());
		rs.start();
		// Socket a ends its output without sending anything, so the server closes it and the read
		// returns -1.
		try (Socket a = new Socket(LO, port); Socket b = new Socket(LO, port)) {
			a.setSoTimeout(5000);
			b.setSoTimeout(5000);
			a.shutdownOutput();
			assertEquals(-1, a.getInputStream().read());
			DataOutputStream out = new DataOutputStream(b.getOutputStream());
			// A SYNC packet carrying 7 is answered with 7, showing that b's connection is still
			// being served.
			NetworkPacketProcessor.write(out, NetworkPacketProcessor.SYNC, 7, 0, null, 0, 0);
			out.flush();
			assertEquals(7, NetworkPacketProcessor.readReply(new DataInputStream(b.getInputStream()), NetworkPacketProcessor.SYNC));
			// The private handler list is read by reflection; with a closed, only b's handler is
			// left, so its size is 1.
			Field rsh = ReceiverSocketServer.class.getDeclaredField("_rsh");
			Field rss = ReceiverSocketListener.class.getDeclaredField("_rss");
			rsh.setAccessible(true);
			rss.setAccessible(true);
			assertEquals(1, ((List<?>) rss.get(rsh.get(rs))).size());
			rs.stop();
			// Stopping the server closes b too, so its read gets -1.
			assertEquals(-1, b.getInputStream().read());
		}
	}
}
