/*
 * Tests ProtocolDemuxer dispatch: each message starts with an unsigned 16-bit protocol number,
 * looked up in a ProtocolRegistry, and the matching handler reads the rest of the message from the
 * stream and writes the reply. Two small handlers, reverse and sum, are registered as 1 and 2.
 * Tests check per-protocol counts in ProtocolStatisticsMonitor over a real TCP connection, the
 * rejection of an unregistered number, and what happens when input ends between or inside
 * messages.
 */
package arc.network.protocol;

import static org.junit.jupiter.api.Assertions.*;

import arc.io.NetworkDataBuffer;
import arc.network.transport.DestinationEndPoint;
import arc.network.transport.NetworkConnection;
import arc.network.transport.tcp.TcpTransportLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class ProtocolDemuxerTest {

	/** Protocol 1: a length-prefixed string, answered reversed. */
	static class Reverse implements ProtocolHandler {
		public String protocolName() { return "reverse"; }

		public boolean readNextMessage(InputStream is, OutputStream os, NetworkDataBuffer b) throws Throwable {
			// The buffer handed in still holds the protocol number that was already read, so
			// reading it again gives 1.
			assertEquals(1, b.getUnsignedShort());
			DataInputStream in = new DataInputStream(is);
			// readUTF reads a two-byte length, then that many bytes.
			String s = in.readUTF();
			DataOutputStream out = new DataOutputStream(os);
			out.writeUTF(new StringBuilder(s).reverse().toString());
			out.flush();
			// True tells the demuxer that the message was handled and reading can go on.
			return true;
		}
	}

	/** Protocol 2: two ints, answered with their sum. */
	static class Sum implements ProtocolHandler {
		public String protocolName() { return "sum"; }

		public boolean readNextMessage(InputStream is, OutputStream os, NetworkDataBuffer b) throws Throwable {
			DataInputStream in = new DataInputStream(is);
			DataOutputStream out = new DataOutputStream(os);
			out.writeInt(in.readInt() + in.readInt());
			out.flush();
			return true;
		}
	}

	private static ProtocolRegistry registry() {
		ProtocolRegistry pr = new ProtocolRegistry();
		pr.addProtocol(1, new Reverse());
		pr.addProtocol(2, new Sum());
		return pr;
	}

	@Test
	void requestsOfTwoProtocolsOverOneTcpConnectionAreCounted() throws Throwable {
		InetAddress lo = InetAddress.getLoopbackAddress();
		DestinationEndPoint dep = TcpTransportLayer.INSTANCE.createDestination(lo, 0, false, -1, null);
		ProtocolRegistry pr = registry();
		ProtocolStatisticsMonitor mon = new ProtocolStatisticsMonitor(pr);
		// Accepts one connection and loops until readNextMessage returns false at a clean end of
		// input.
		Thread server = new Thread(() -> {
			try {
				NetworkConnection nc = dep.accept();
				ProtocolDemuxer pd = new ProtocolDemuxer(nc.input(), nc.output(-1), pr, mon);
				while (pd.readNextMessage()) {
				}
				nc.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
		server.start();

		NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(null, 0, lo, dep.port(), false, null, 5000);
		long[] progress = new long[1];
		// The callback keeps only the latest count of bytes written.
		nc.setOutputProgressMonitor((done, total) -> progress[0] = done, -1, true);
		DataOutputStream out = new DataOutputStream(nc.output(-1));
		DataInputStream in = new DataInputStream(nc.input());
		out.writeShort(1);
		out.writeUTF("network");
		out.flush();
		assertEquals("krowten", in.readUTF());
		out.writeShort(2);
		out.writeInt(40);
		out.writeInt(2);
		out.flush();
		assertEquals(42, in.readInt());
		out.writeShort(1);
		out.writeUTF("ab");
		out.flush();
		assertEquals("ba", in.readUTF());
		// Bytes written: 2 + (2 + 7) for "network", 2 + 8 for the two ints, 2 + (2 + 2) for "ab",
		// which is 27.
		assertEquals(2 + 9 + 2 + 8 + 2 + 4, progress[0]);
		// Closing ends the server's loop; join then waits for its thread.
		nc.close();
		server.join(5000);
		dep.close();

		ProtocolStatistics st = mon.statistics();
		assertEquals(2L, st.numberOfMessages("reverse"));
		assertEquals(1L, st.numberOfMessages("sum"));
	}

	@Test
	void unknownProtocolIsThrownUncounted() throws Throwable {
		ProtocolRegistry pr = registry();
		ProtocolStatisticsMonitor mon = new ProtocolStatisticsMonitor(pr);
		// 0, 7 is protocol 7, which is not registered; the bytes after it are never read.
		InputStream is = new ByteArrayInputStream(new byte[] { 0, 7, 1, 2, 3 });
		ProtocolDemuxer pd = new ProtocolDemuxer(is, new ByteArrayOutputStream(), pr, mon);
		assertThrows(ExUnknownProtocol.class, pd::readNextMessage);
		// A message with an unknown number is not counted against any protocol.
		assertEquals(0L, mon.statistics().numberOfMessages("reverse"));
		assertEquals(0L, mon.statistics().numberOfMessages("sum"));
	}

	@Test
	void endBetweenMessagesIsFalseAndAnEndInsideOneIsThrown() throws Throwable {
		ProtocolRegistry pr = registry();
		ProtocolStatisticsMonitor mon = new ProtocolStatisticsMonitor(pr);
		// One sum message: 0, 2 selects protocol 2, followed by the big-endian ints 40 and 2.
		byte[] sum = { 0, 2, 0, 0, 0, 40, 0, 0, 0, 2 };
		ProtocolDemuxer pd = new ProtocolDemuxer(new ByteArrayInputStream(sum), new ByteArrayOutputStream(), pr, mon);
		assertTrue(pd.readNextMessage());
		// Input ending exactly at a message boundary gives false, not an exception.
		assertFalse(pd.readNextMessage());
		// Cut after 1 byte (inside the number) and after 6 (the first int complete, the second
		// missing): both throw EOFException.
		for (int n : new int[] { 1, 6 }) {
			InputStream is = new ByteArrayInputStream(sum, 0, n);
			ProtocolDemuxer cut = new ProtocolDemuxer(is, new ByteArrayOutputStream(), pr, mon);
			assertThrows(EOFException.class, cut::readNextMessage);
		}
	}
}
