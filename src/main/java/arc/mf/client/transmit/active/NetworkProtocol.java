/*
 * Encodes the client side of the data.transmit wire protocol. connectWithProtocol opens a server
 * connection, asks it to switch to this protocol and passes the raw streams to handle. handle
 * checks the server's opening frame, sends the session's transmit frame, runs
 * DestinationTransmitter.transmit for the records and closes with an end frame. Each record is
 * built in a reused NetworkDataBuffer as an int type, an int length, a checksum flag byte and
 * fields, optionally followed by a CRC32 trailer, with any object content written from the
 * caller's array after it.
 */
package arc.mf.client.transmit.active;

import arc.exception.RecoveryException;
import arc.io.NetworkDataBuffer;
import arc.mf.client.NetworkProtocolHandler;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.transmit.TransmitObjectAttributes;
import arc.streams.StreamUtil;
import arc.xml.XmlStringWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class NetworkProtocol {

    public static final String PROTOCOL_NAME = "data.transmit";

    private static final long MAGIC_LONG = 1589186782L;
    private static final int MAGIC_INTEGER = 1589186782;

    private static final int MSG_TYPE_HELLO = 1;
    private static final int MSG_TYPE_TRANSMIT = 2;
    private static final int MSG_TYPE_END = Integer.MAX_VALUE;

    private static final int TYPE_COLLECTION = 1;
    private static final int TYPE_OBJECT_WITH_CONTENT = 2;
    private static final int TYPE_OBJECT_INITIAL_PART = 3;
    private static final int TYPE_OBJECT_SUBSEQUENT_PART = 4;
    private static final int TYPE_SYMLINK = 5;

    /**
     * Record type of the terminator sent by transmitObjectEnd, distinct from MSG_TYPE_END, which
     * ends the outer message in handle.
     */
    private static final int TYPE_END = 65535; // end of transmit

    protected static void connectWithProtocol(final TransmitSession ts, final DestinationTransmitter dt,
            final DestinationTransmitter.TransmitTask tt, ServerEndPoint ep, int readTimeout) throws Throwable {

        // Adapts the static handle to the handler interface so the connection code can call it
        // with the negotiated streams.
        NetworkProtocol.connectWithProtocol(dt, ep, readTimeout, new NetworkProtocolHandler() {

            @Override
            public void handle(OutputStream os, InputStream is) throws Throwable {

                NetworkProtocol.handle(ts, dt, tt, os, is);
            }
        });
    }

    private static void connectWithProtocol(DestinationTransmitter dt, ServerEndPoint ep,
            int readTimeout, NetworkProtocolHandler nph) throws Throwable {

        ServerClient.Connection cxn = ep.connect();
        try {
            // Recorded before the protocol switch, so statistics show it even if the switch fails.
            dt.setSendBufferSize(cxn.sendBufferSize());
            XmlStringWriter w = new XmlStringWriter();
            w.add("protocol", PROTOCOL_NAME);
            w.add("read-timeout", readTimeout);
            cxn.executeWithProtocol("network.protocol.connect", w.document(), nph);
        } catch (RemoteServer.ExConnect ec) {
            // Connect errors pass through unchanged; the finally block still closes the
            // connection.
            throw ec;
        } catch (Throwable t) {
            try {
                cxn.close(true);
                // Nulling stops the finally block from closing it a second time.
                cxn = null; // Reset connection since we have closed it.
            } catch (Throwable tt) {
                cxn = null;
                // If closing fails as well, both failures are thrown together.
                throw new RecoveryException(tt, t);
            }
            throw t;
        } finally {
            if (cxn != null) {
                cxn.close(true);
            }
        }
    }

    private static void handle(TransmitSession ts, DestinationTransmitter dt,
            final DestinationTransmitter.TransmitTask tt, OutputStream os, InputStream is) throws Throwable {

        NetworkDataBuffer db = new NetworkDataBuffer(64);
        // The server opens with 8 bytes, the magic int and a zero length; anything else aborts the
        // connection.
        StreamUtil.readFully(is, db.data(), 0, 8);
        int magic = db.getInt();
        if (magic != MAGIC_INTEGER) {
            throw new Exception("Protocol error - failed to establish connection");
        }
        int length = db.getInt();
        if (length != 0) {
            throw new Exception("Protocol error - failed to establish connection");
        }
        db.setPosition(0);
        db.putInt(MAGIC_INTEGER);
        db.putInt(MSG_TYPE_TRANSMIT);
        db.putInt(0); // zero length for now
        db.put(ts.tid());
        int pos = db.position();
        db.setPosition(8);
        // Back-fills the length as the bytes after the 12-byte header; for example, if the tid
        // encoding ends at 30, then 18 is written at offset 8.
        db.putInt(pos - 12);
        db.setPosition(pos);
        os.write(db.data(), 0, db.position());
        os.flush();

        // Runs the request loop; if it throws, the end frame below is not sent.
        dt.transmit(tt, db, os, is);

        // re-use same transmit buffer for end-of-message
        db.setPosition(0);
        db.putInt(MAGIC_INTEGER);
        db.putInt(MSG_TYPE_END);
        db.putInt(0); // zero length
        os.write(db.data(), 0, db.position());
        os.flush();
    }

    /**
     * Writes a presence byte, then the attribute type as an unsigned short and the attributes' own
     * encoding; objectAttributesType reads that type back.
     */
    private static void saveAttributes(NetworkDataBuffer db, TransmitObjectAttributes attrs) {

        if (attrs == null) {
            db.putBooleanAsByte(false); /* no attributes */
        } else {
            /* object has attributes */
            db.putBooleanAsByte(true);
            db.putUnsignedShort(attrs.type());
            attrs.save(db);
        }
    }

    public static int objectAttributesType(NetworkDataBuffer db) {

        return db.getUnsignedShort();
    }

    private static int updateLength(NetworkDataBuffer db, boolean checkSum) {

        // add length to buffer
        int pos = db.position();
        db.setPosition(4);
        // The length covers the bytes after the 8-byte type and length prefix, plus the 8-byte CRC
        // trailer when one will follow. For example, a header ending at 40 gives 32 without
        // checksum and 40 with it. Content written separately is not counted.
        int length = checkSum ? pos : pos - 8;
        db.putInt(length);
        /* reset buffer position */
        db.setPosition(pos);
        return pos;
    }

    private static int addCheckSum(NetworkDataBuffer db, int rlen, byte[] data, int length) {

        CRC32 crc = new CRC32();
        // Covers the header from the checksum flag onwards, then the content, but not the type and
        // length ints nor the CRC itself.
        crc.update(db.data(), 8, rlen - 8);
        if (length > 0) {
            crc.update(data, 0, length);
        }
        rlen += 8;
        // Written at rlen, where updateLength left the position, extending the record by 8 bytes.
        db.putLong(crc.getValue());
        return rlen;
    }

    public static long transmitCollection(NetworkDataBuffer db, OutputStream os, long oid,
            String path, boolean checkSum, TransmitObjectAttributes attrs) throws Throwable {

        db.setPosition(0);
        db.putInt(TYPE_COLLECTION);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.put(path);
        saveAttributes(db, attrs);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, null, 0);
        }
        os.write(db.data(), 0, rlen);
        // Returns the header size, whereas the content-bearing methods return the content length;
        // the caller adds this to the channel's byte count.
        return rlen;
    }

    public static long transmitObject(NetworkDataBuffer db, OutputStream os, long oid, String path,
            byte[] data, int length, boolean checkSum, TransmitObjectAttributes attrs)
            throws Throwable {

        db.setPosition(0);
        db.putInt(TYPE_OBJECT_WITH_CONTENT);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.put(path);
        saveAttributes(db, attrs);
        db.putBooleanAsByte(false);
        db.putInt(length);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, data, length);
        }
        os.write(db.data(), 0, rlen);
        // A zero-length object sends only its header.
        if (length > 0) {
            os.write(data, 0, length);
        }
        return length;
    }

    public static long transmitObjectInitialPart(NetworkDataBuffer db, OutputStream os, long oid,
            String path, long nbParts, long objectLength, byte[] data, int length,
            boolean checkSum, TransmitObjectAttributes attrs) throws Throwable {

        db.setPosition(0);
        db.putInt(TYPE_OBJECT_INITIAL_PART);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.put(path);
        saveAttributes(db, attrs);
        // Only the initial part carries the part count and total object length; subsequent parts
        // identify the object by oid and offset alone.
        db.putLong(nbParts);
        db.putLong(objectLength);
        db.putBooleanAsByte(false);
        db.putInt(length);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, data, length);
        }
        os.write(db.data(), 0, rlen);
        os.write(data, 0, length);

        return length;
    }

    public static long transmitObjectSubsequentPart(NetworkDataBuffer db, OutputStream os,
            long oid, long offset, byte[] data, int length, boolean checkSum) throws Throwable {

        db.setPosition(0);
        db.putInt(TYPE_OBJECT_SUBSEQUENT_PART);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.putLong(offset);
        db.putBooleanAsByte(false);
        db.putInt(length);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, data, length);
        }
        os.write(db.data(), 0, rlen);
        os.write(data, 0, length);

        return length;
    }

    public static long transmitSymlink(NetworkDataBuffer db, OutputStream os, long oid,
            String path, String target, boolean checkSum, TransmitObjectAttributes attrs)
            throws Throwable {

        db.setPosition(0);
        db.putInt(TYPE_SYMLINK);
        db.putInt(0);
        db.putBooleanAsByte(checkSum);
        db.putLong(oid);
        db.put(path);
        saveAttributes(db, attrs);
        db.put(target);
        int rlen = updateLength(db, checkSum);
        if (checkSum) {
            rlen = addCheckSum(db, rlen, null, 0);
        }
        os.write(db.data(), 0, rlen);
        return rlen;
    }

    public static void transmitObjectEnd(NetworkDataBuffer db, OutputStream os) throws IOException {

        db.setPosition(0);
        // Its length is zero and it carries no checksum flag or trailer; it is flushed because the
        // caller then blocks reading the reply.
        db.putInt(TYPE_END);
        db.putInt(0);

        os.write(db.data(), 0, 8);
        os.flush();
    }

    public static void readReply(NetworkDataBuffer db, InputStream is) throws IOException {

        db.setPosition(0);
        // The reply header is 9 bytes: an int that is skipped, a type byte and a payload length.
        StreamUtil.readFully(is, db.data(), 0, 9);
        db.getInt();
        byte type = db.getByte();
        int length = db.getInt();
        // Type 2 carries an error message of length bytes, read into the enlarged buffer and
        // thrown; for any other type nothing past the header is read here.
        if (type == 2) { // error
            db.setPosition(0);
            db.ensure(length);
            StreamUtil.readFully(is, db.data(), 0, length);
            String error = db.getString();
            throw new ExTransmitRemoteError(error);
        }
    }
}
