/*
 * Copies a local folder to a server through a destination transmitter, then prints the
 * transmitter's statistics. main reads the connection details and options from the arguments. It
 * builds an end point that opens and logs on a new connection for each connect() call, and a
 * session named from the current time. transmit() walks the folder and hands each path to the
 * transmitter, numbering paths from 1 in walk order. A symlink goes as its target text, a
 * directory as a collection, and a file as one object or as numbered parts. It then terminates the
 * transmitter and blocks until the transfer completes.
 */
package transmit;

import arc.mf.client.AuthenticationDetails;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.transmit.active.DestinationTransmitter;
import arc.mf.client.transmit.active.ServerEndPoint;
import arc.mf.client.transmit.active.TransmitSession;
import arc.mf.client.transmit.util.BufferPool;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The caller's part of a destination transmitter: a transmit session, a server end point whose
 * connections are opened and logged on through RemoteServer, and a walk of a local folder that
 * feeds the transmitter its collections, objects (in parts when larger than the part size) and
 * symlinks. The server keeps the copy under a folder named after the session's tid.
 */
public class TransmitFolderExample {

	/**
	 * A file of at most this many bytes (1 MiB) goes as one object; a larger one goes as parts of
	 * this size.
	 */
	public static final int PART_SIZE = 1024 * 1024;

	/**
	 * id() and tid() both return the string given to the constructor.
	 */
	public static class Session implements TransmitSession {
		private String _tid;

		public Session(String tid) {
			_tid = tid;
		}

		public String id() {
			return _tid;
		}

		public String destinationName() {
			return "stand-in";
		}

		public int readTimeout() {
			return 60000;
		}

		public String tid() {
			return _tid;
		}
	}

	/**
	 * Each connect() opens a new connection and logs it on with the stored details;
	 * maxNumberOfConnections() reports the count given to the constructor.
	 */
	public static class EndPoint implements ServerEndPoint {
		private RemoteServer _rs;
		private String _address;
		private AuthenticationDetails _ad;
		private int _nbConnections;

		public EndPoint(String host, int port, boolean useHttp, AuthenticationDetails ad, int nbConnections) {
			_rs = new RemoteServer(host, port, useHttp, false);
			// Host h and port 8443 give the address "h:8443".
			_address = host + ":" + port;
			_ad = ad;
			_nbConnections = nbConnections;
		}

		public String address() {
			return _address;
		}

		public int maxNumberOfConnections() {
			return _nbConnections;
		}

		public int sendBufferSize() {
			return -1; // The system's default.
		}

		/**
		 * The connection is opened and logged on before the clock starts, so only the
		 * user.self.describe round trip is timed; nanoseconds divided by 1000000 give whole
		 * milliseconds, truncated. The connection is closed even when the call fails.
		 */
		public long ping() throws Throwable {
			ServerClient.Connection cxn = connect();
			try {
				long t0 = System.nanoTime();
				cxn.execute("user.self.describe");
				return (System.nanoTime() - t0) / 1000000;
			} finally {
				cxn.close();
			}
		}

		/**
		 * The caller owns the returned connection and must close it.
		 */
		public ServerClient.Connection connect() throws Throwable {
			ServerClient.Connection cxn = _rs.open();
			cxn.connect(_ad);
			return cxn;
		}
	}

	/**
	 * Transmits the folder's content and waits until the server has all of it.
	 */
	public static DestinationTransmitter transmit(Path folder, TransmitSession ts, ServerEndPoint ep, boolean checkSum,
			int partSize) throws Throwable {
		DestinationTransmitter dt = new DestinationTransmitter(ts, checkSum, ep);
		List<Path> paths;
		// Files.walk lists each directory before its content and does not follow symlinks; the
		// folder itself is left out, and the stream is closed before anything is sent.
		try (Stream<Path> s = Files.walk(folder)) {
			paths = s.filter(p -> !p.equals(folder)).collect(Collectors.toList());
		}
		long oid = 0;
		for (Path p : paths) {
			// Paths are sent relative to the folder with '/' separators, so sub\a.txt on Windows
			// is sent as sub/a.txt.
			String path = folder.relativize(p).toString().replace('\\', '/');
			oid++;
			// Checked first, so a link to a directory is sent as a symlink with its target text
			// and its content is not sent.
			if (Files.isSymbolicLink(p)) {
				dt.reserverForObject();
				dt.transmitSymlink(oid, path, Files.readSymbolicLink(p).toString(), null);
			} else if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
				dt.transmitCollection(oid, path, null);
			} else {
				long size = Files.size(p);
				// Ceiling division, at least 1: 2.5 MiB with 1 MiB parts gives 3 parts, and an
				// empty file gives 1 part of 0 bytes.
				long nbParts = Math.max(1, (size + partSize - 1) / partSize);
				try (InputStream in = Files.newInputStream(p)) {
					for (long i = 0; i < nbParts; i++) {
						dt.reserverForObject();
						byte[] b = BufferPool.allocate(partSize);
						// Fills the buffer on every part but the last, which gets the remainder,
						// such as 0.5 MiB of the 3 parts.
						int n = in.readNBytes(b, 0, partSize);
						if (size <= partSize) {
							dt.transmitObject(oid, path, b, n, true, null);
						} else if (i == 0) {
							dt.transmitObjectInitialPart(oid, path, nbParts, size, b, n, true, null);
						} else {
							// Byte offset of this part: part i = 2 starts at 2 * 1048576 =
							// 2097152.
							dt.transmitObjectSubsequentPart(oid, i * partSize, b, n, true);
						}
					}
				}
			}
		}
		// terminate() follows the last entry; waitToComplete() then blocks until the transfer
		// completes.
		dt.terminate();
		dt.waitToComplete();
		return dt;
	}

	public static void main(String[] args) throws Throwable {
		if (args.length < 6) {
			System.err.println("Usage: TransmitFolderExample HOST PORT DOMAIN USER PASSWORD FOLDER [CONNECTIONS] [-checksum]");
			System.exit(1);
		}
		// The seventh argument counts connections unless it is the checksum flag: "h 8443 d u p
		// dir -checksum" gives 1 connection with checksums, and "h 8443 d u p dir 4" gives 4
		// connections without.
		int nbConnections = args.length > 6 && !args[6].equals("-checksum") ? Integer.parseInt(args[6]) : 1;
		boolean checkSum = args[args.length - 1].equals("-checksum");
		EndPoint ep = new EndPoint(args[0], Integer.parseInt(args[1]), true,
				new AuthenticationDetails(null, args[2], args[3], args[4]), nbConnections);
		Session ts = new Session("transmit-" + System.currentTimeMillis());
		DestinationTransmitter dt = null;
		try {
			dt = transmit(Paths.get(args[5]), ts, ep, checkSum, PART_SIZE);
		} catch (Throwable t) {
			// Exits, as the transmitter's worker threads would keep the program running.
			System.err.println("Failed to transmit " + args[5] + ": " + t);
			System.exit(1);
		}
		System.out.println("Transmitted " + args[5] + " as session " + ts.tid());
		System.out.print(dt.statistics());
		System.out.println("send buffer size: " + dt.sendBufferSize() + ", ping: " + dt.pingTime() + " ms");
	}
}
