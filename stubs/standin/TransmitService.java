package standin;

import arc.io.NetworkDataBuffer;
import arc.mf.client.transmit.active.NetworkProtocol;
import arc.streams.StreamUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * The stand-in server's receiving end of the data.transmit protocol (see NetworkProtocol), reached
 * through the service network.protocol.connect. Each connection greets, reads the hello with the
 * transmit session's id (tid), then the records, and answers the end record with a reply: the
 * first error met on the connection (a CRC that does not match, a path outside the session's
 * folder, attributes it cannot decode), or its counts. Entries are written below the data folder's
 * folder named after the tid; all connections of one tid share it, so children may come before
 * their collection and the parts of an object on any connection, in any order.
 */
class TransmitService {

	private static final int MAGIC = 1589186782;
	private static final int MSG_TYPE_TRANSMIT = 2;
	private static final int TYPE_COLLECTION = 1;
	private static final int TYPE_OBJECT = 2;
	private static final int TYPE_INITIAL_PART = 3;
	private static final int TYPE_SUBSEQUENT_PART = 4;
	private static final int TYPE_SYMLINK = 5;
	private static final int TYPE_END = 65535;
	private static final byte REPLY_OK = 1;
	private static final byte REPLY_ERROR = 2;

	/**
	 * An object arriving in parts, gathered in a temporary file until every part is there.
	 */
	private static class Parts {
		Path file;
		Path target;
		long nbParts = -1;
		long length;
		long received;
	}

	private StandInServer _server;
	private Path _partsDir;
	/**
	 * The objects in parts, by tid and object id.
	 */
	private Map<String, Parts> _parts = new ConcurrentHashMap<String, Parts>();

	TransmitService(StandInServer server) {
		_server = server;
	}

	void register() {
		_server.addService("network.protocol.connect", true, this::connect);
	}

	private void connect(StandInServer.Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		if (!NetworkProtocol.PROTOCOL_NAME.equals(args.value("protocol"))) {
			throw new StandInServer.ExService("Unknown protocol: " + args.value("protocol"));
		}
		call.setProtocol((os, is) -> receive(os, is));
	}

	private void receive(OutputStream os, InputStream is) throws Throwable {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(MAGIC);
		out.writeInt(0);
		out.flush();
		DataInputStream in = new DataInputStream(is);
		if (in.readInt() != MAGIC || in.readInt() != MSG_TYPE_TRANSMIT) {
			throw new Exception("Protocol error: bad hello");
		}
		NetworkDataBuffer db = read(in, new NetworkDataBuffer(64), in.readInt());
		String tid = db.getString();
		Path data = _server.data().toPath().toAbsolutePath().normalize();
		Path root = data.resolve(tid).normalize();
		// Counts of the reply: collections, objects, parts, symlinks and content bytes.
		long[] counts = new long[5];
		int nbRecords = 0;
		String error = data.equals(root.getParent()) ? null : "Not a transmit session id: " + tid;
		int type;
		while ((type = in.readInt()) != TYPE_END) {
			int len = in.readInt();
			read(in, db, len);
			boolean checkSum = db.getByte() != 0;
			int rlen = checkSum ? len - 8 : len;
			byte[] content = new byte[0];
			if (type == TYPE_OBJECT || type == TYPE_INITIAL_PART || type == TYPE_SUBSEQUENT_PART) {
				db.setPosition(rlen - 4);
				content = new byte[db.getInt()];
				in.readFully(content);
				db.setPosition(1);
			}
			nbRecords++;
			if (error != null) {
				continue; // Only the first error is answered; the rest is read and dropped.
			}
			try {
				if (checkSum) {
					CRC32 crc = new CRC32();
					crc.update(db.data(), 0, rlen);
					crc.update(content);
					db.setPosition(rlen);
					if (crc.getValue() != db.getLong()) {
						throw new Exception("CRC check failed for record " + nbRecords + " of type " + type);
					}
					db.setPosition(1);
				}
				long oid = db.getLong();
				if (type == TYPE_SUBSEQUENT_PART) {
					part(tid, oid, null, db.getLong(), -1, 0, content);
					counts[2]++;
					counts[4] += content.length;
					continue;
				}
				Path p = root.resolve(db.getString()).normalize();
				if (!p.startsWith(root) || p.equals(root)) {
					throw new Exception("Path outside the transmit session: " + p);
				}
				if (db.getByte() != 0) {
					throw new Exception("Object attributes of type " + NetworkProtocol.objectAttributesType(db)
							+ " are not supported");
				}
				if (type == TYPE_COLLECTION) {
					Files.createDirectories(p);
					counts[0]++;
				} else if (type == TYPE_OBJECT) {
					Files.createDirectories(p.getParent());
					Files.write(p, content);
					counts[1]++;
					counts[4] += content.length;
				} else if (type == TYPE_INITIAL_PART) {
					part(tid, oid, p, 0, db.getLong(), db.getLong(), content);
					counts[2]++;
					counts[4] += content.length;
				} else if (type == TYPE_SYMLINK) {
					Files.createDirectories(p.getParent());
					Files.deleteIfExists(p);
					Files.createSymbolicLink(p, Paths.get(db.getString()));
					counts[3]++;
				} else {
					throw new Exception("Unknown record type " + type);
				}
			} catch (Throwable t) {
				error = t.getMessage() == null ? t.toString() : t.getMessage();
			}
		}
		in.readInt(); // The end record's length, 0.
		out.writeInt(MAGIC);
		if (error != null) {
			db.setPosition(0);
			db.put(error);
			out.writeByte(REPLY_ERROR);
			out.writeInt(db.position());
			out.write(db.data(), 0, db.position());
		} else {
			out.writeByte(REPLY_OK);
			out.writeInt(44);
			out.writeInt(nbRecords);
			for (long c : counts) {
				out.writeLong(c);
			}
		}
		out.flush();
		// The client's closing message.
		if (in.readInt() != MAGIC || in.readInt() != Integer.MAX_VALUE) {
			throw new Exception("Protocol error: bad end of transmit");
		}
		in.readInt();
	}

	/**
	 * Reads n bytes into the buffer, from its start.
	 */
	private static NetworkDataBuffer read(InputStream in, NetworkDataBuffer db, int n) throws Throwable {
		db.setPosition(0);
		db.ensure(n);
		StreamUtil.readFully(in, db.data(), 0, n);
		return db;
	}

	/**
	 * Writes a part at its offset; the initial part (target set) tells the object's path, number
	 * of parts and length. The object is moved into place when all its parts are there.
	 */
	private void part(String tid, long oid, Path target, long offset, long nbParts, long length, byte[] content)
			throws Throwable {
		Parts ps = _parts.computeIfAbsent(tid + "/" + oid, k -> new Parts());
		synchronized (ps) {
			if (ps.file == null) {
				synchronized (this) {
					if (_partsDir == null) {
						_partsDir = Files.createTempDirectory("stand-in-transmit");
						_partsDir.toFile().deleteOnExit();
					}
				}
				ps.file = Files.createTempFile(_partsDir, "part", "");
			}
			try (RandomAccessFile f = new RandomAccessFile(ps.file.toFile(), "rw")) {
				f.seek(offset);
				f.write(content);
			}
			ps.received++;
			if (target != null) {
				ps.target = target;
				ps.nbParts = nbParts;
				ps.length = length;
			}
			if (ps.received == ps.nbParts) {
				try (RandomAccessFile f = new RandomAccessFile(ps.file.toFile(), "rw")) {
					f.setLength(ps.length);
				}
				Files.createDirectories(ps.target.getParent());
				Files.move(ps.file, ps.target, StandardCopyOption.REPLACE_EXISTING);
				_parts.remove(tid + "/" + oid);
			}
		}
	}
}
