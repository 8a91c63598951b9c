/*
 * Fans transmit requests for one server end point out over a pool of connections. The constructor
 * starts one thread per allowed connection. Each thread connects through NetworkProtocol, which
 * hands control back to transmit, where the thread takes requests from a shared bounded queue and
 * writes them to its own stream until it takes a terminate marker. Callers queue requests through
 * the transmit methods, call terminate to queue one marker per thread, then call waitToComplete.
 * That call blocks on this object's monitor until every thread has connected and finished,
 * rethrowing the first recorded error.
 */
package arc.mf.client.transmit.active;

import arc.io.NetworkDataBuffer;
import arc.mf.client.transmit.TransmitChannelStatistics;
import arc.mf.client.transmit.TransmitDestinationStatistics;
import arc.mf.client.transmit.TransmitObjectAttributes;
import arc.mf.client.transmit.util.BufferPool;
import arc.streams.StreamUtil;
import arc.utils.ListUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DestinationTransmitter {

    /**
     * A unit of work run by whichever worker thread takes it from the queue; it writes one record
     * using that thread's buffer and stream and returns the byte count added to that thread's
     * statistics.
     */
    protected interface TransmitRequest {

        long execute(NetworkDataBuffer db, OutputStream os) throws Throwable;
    }

    /**
     * One per connection. Its counters are updated only by transmit, on the thread that runs this
     * task, and are read by channelStatistics from other threads, hence volatile.
     */
    protected static class TransmitTask implements Runnable {

        private DestinationTransmitter _dt;
        private volatile long _executed;
        private volatile long _bytes;

        private TransmitTask(DestinationTransmitter dt) {

            _dt = dt;
        }

        public long numberOfExecutions() {

            return _executed;
        }

        public long numberOfBytes() {

            return _bytes;
        }

        @Override
        public void run() {

            _dt.connectAndTransmit(this);
        }

        /**
         * Called once per completed request; the terminate marker never reaches it.
         */
        protected void executedRequest(long bytes) {

            _executed++;
            _bytes += bytes;
        }
    }

    private String _targetHost;
    private TransmitSession _ts;
    private ServerEndPoint _ep;

    private boolean _checkSum;

    /**
     * One task per allowed connection, built in the constructor; its size sets how many markers
     * terminate queues and the count waitToComplete waits for.
     */
    private List<TransmitTask> _tasks;
    /**
     * Shared by all worker threads and bounded at 1000, so addNewRequest blocks producers once
     * that many requests are waiting.
     */
    private LinkedBlockingQueue<TransmitRequest> _requests;
    /**
     * Counts objects announced through reserverForObject but not yet queued, so pending includes
     * them before they reach the queue.
     */
    private AtomicInteger _reservations;

    /**
     * _connected and _terminated are guarded by this object's monitor; every change calls
     * notifyAll to wake waitToComplete.
     */
    private int _connected;
    private int _sendBufferSize;
    private int _terminated;

    /**
     * First failure from any thread; later failures are dropped.
     */
    private Throwable _error;

    /**
     * Sentinel compared by identity in transmit; it is never executed.
     */
    private static final TransmitRequest TERMINATE = new TransmitRequest() {

        @Override
        public long execute(NetworkDataBuffer db, OutputStream os) {

            return 0;
        }
    };

    public DestinationTransmitter(TransmitSession ts, boolean checkSum, ServerEndPoint ep) {

        _requests = new LinkedBlockingQueue<TransmitRequest>(1000);
        _reservations = new AtomicInteger();
        // Stays -1 until a connection reports its send buffer size; each connection overwrites it,
        // so it holds the last one reported.
        _sendBufferSize = -1;
        _targetHost = ep.address();
        _ts = ts;
        _ep = ep;
        _checkSum = checkSum;

        int maxNbConnections = ep.maxNumberOfConnections();
        for (int i = 0; i < maxNbConnections; i++) {
            TransmitTask tt = new TransmitTask(this);
            _tasks = ListUtil.addTo(_tasks, tt);
        }

        /* create and start any needed thread */
        for (TransmitTask tt : _tasks) {
            // Threads start at once, so connections open while the caller is still queuing
            // requests.
            Thread t = new Thread(tt, "Transmit [" + ts.id() + "] transmitter");
            t.start();
        }
    }

    public int pending() {

        // Example: 3 queued requests and 2 open reservations give 5.
        return _requests.size() + _reservations.intValue();
    }

    public void reserverForObject() {

        _reservations.incrementAndGet();
    }

    public int sendBufferSize() {

        return _sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {

        _sendBufferSize = sendBufferSize;
    }

    public void transmitCollection(final long oid, final String path,
            final TransmitObjectAttributes attrs) throws Throwable {

        // Unlike the object and symlink methods, this leaves _reservations unchanged.
        addNewRequest(new TransmitRequest() {

            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {

                return NetworkProtocol.transmitCollection(db, os, oid, path, _checkSum, attrs);
            }
        });
    }

    public void transmitObject(final long oid, final String path, final byte[] data,
            final int length, final boolean removable,
            final TransmitObjectAttributes attrs) throws Throwable {

        addNewRequest(new TransmitRequest() {

            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {

                // When removable, the data array goes back to BufferPool on the worker thread
                // after the write, whether it succeeded or failed, so the caller must not touch it
                // after queuing.
                try {
                    return NetworkProtocol.transmitObject(db, os, oid, path, data, length,
                            _checkSum, attrs);
                } finally {
                    if (removable) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });

        // The reservation is released only after the request is in the queue, so pending never
        // loses count of the object in between.
        _reservations.decrementAndGet();
    }

    public void transmitObjectInitialPart(final long oid, final String path, final long nbParts,
            final long objectLength, final byte[] data, final int length,
            final boolean removable, final TransmitObjectAttributes attrs) throws Throwable {

        addNewRequest(new TransmitRequest() {

            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {

                try {
                    return NetworkProtocol.transmitObjectInitialPart(db, os, oid, path, nbParts,
                            objectLength, data, length, _checkSum, attrs);
                } finally {
                    if (removable) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });

        _reservations.decrementAndGet();
    }

    public void transmitObjectSubsequentPart(final long oid, final long offset, final byte[] data,
            final int length, final boolean removable) throws Throwable {

        addNewRequest(new TransmitRequest() {

            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {

                try {
                    return NetworkProtocol.transmitObjectSubsequentPart(db, os, oid, offset, data,
                            length, _checkSum);
                } finally {
                    if (removable) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });

        _reservations.decrementAndGet();
    }

    public void transmitSymlink(final long oid, final String path, final String target,
            final TransmitObjectAttributes attrs) throws Throwable {

        addNewRequest(new TransmitRequest() {

            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {

                return NetworkProtocol.transmitSymlink(db, os, oid, path, target, _checkSum, attrs);
            }
        });

        _reservations.decrementAndGet();
    }

    public TransmitDestinationStatistics statistics() {

        return new TransmitDestinationStatistics(_ts.destinationName(), _targetHost,
                _ep.sendBufferSize(), _sendBufferSize, _checkSum, _requests.size(),
                channelStatistics());
    }

    public List<TransmitChannelStatistics> channelStatistics() {

        // Returns null when no task list exists.
        if (_tasks == null) {
            return null;
        }
        List<TransmitChannelStatistics> css = new ArrayList<TransmitChannelStatistics>(
                _tasks.size());
        for (TransmitTask tt : _tasks) {
            css.add(new TransmitChannelStatistics(tt.numberOfExecutions(), tt.numberOfBytes()));
        }
        return css;
    }

    public void terminate() {

        // Each worker stops on the first marker it takes, so one marker per task stops every
        // worker once all earlier requests have been taken.
        for (int i = 0; i < _tasks.size(); i++) {
            addNewRequest(TERMINATE);
        }
    }

    private void addNewRequest(TransmitRequest r) {

        boolean adding = true;
        while (adding) {
            try {
                // put blocks while the queue is full; an interrupt is swallowed and the put
                // retried, so this returns only once the request is queued.
                _requests.put(r);
                adding = false;
            } catch (Throwable t) {
                // do nothing
            }
        }
    }

    private void connectAndTransmit(final TransmitTask tt) {

        try {

            // Blocks for the life of the connection, since transmit runs inside this call.
            NetworkProtocol.connectWithProtocol(_ts, this, tt, _ep, _ts.readTimeout());

        } catch (Throwable t) {

            // Also catches failures that transmit rethrows; only the first is kept. A failure
            // before transmit starts leaves _connected short, so waitToComplete can only leave
            // through the recorded error.
            failedToConnect(t);
        }

    }

    private synchronized void failedToConnect(Throwable t) {

        if (this._error == null) {
            _error = t;
        }

        notifyAll();
    }

    private synchronized void failedToTransmit(Throwable t) {

        if (this._error == null) {
            _error = t;
        }
        notifyAll();
    }

    private synchronized void connected() {

        _connected++;
        notifyAll();
    }

    private synchronized void disconnected() {

        _terminated++;
        notifyAll();
    }

    public long pingTime() throws Throwable {

        return _ep.ping();
    }

    protected void transmit(TransmitTask tt, NetworkDataBuffer db, OutputStream os, InputStream is)
            throws Throwable {

        // Counted before the first take, so waitToComplete's first loop can finish even while the
        // queue is empty.
        connected();

        boolean transmitting = true;
        try {
            while (transmitting) {

                TransmitRequest r = null;
                try {
                    // If interrupted, r stays null and the loop takes again.
                    r = _requests.take();
                } catch (InterruptedException e) {
                    // do nothing, just try again
                }
                if (r != null) {

                    if (r == TERMINATE) {
                        // Ends the session on this connection and reads the server's reply before
                        // the thread leaves.
                        sendEndOfTransmit(db, os, is);
                        transmitting = false;
                    } else {

                        long length = r.execute(db, os);
                        tt.executedRequest(length);
                    }
                }
            }
        } catch (Throwable t) {

            // Records the error for waitToComplete, then rethrows so the connection code closes
            // the connection; the finally block still counts this thread as ended.
            failedToTransmit(t);
            throw t;
        } finally {
            disconnected();
        }
    }

    private void sendEndOfTransmit(NetworkDataBuffer db, OutputStream os, InputStream is)
            throws Throwable {
        // send the end-of-transmit
        NetworkProtocol.transmitObjectEnd(db, os);
        // read reply
        NetworkProtocol.readReply(db, is);
        db.setPosition(0);
        // After the reply header, a fixed 44-byte block follows: one int and five longs (4 + 5 × 8
        // = 44), all read and discarded.
        StreamUtil.readFully(is, db.data(), 0, 44);
        db.getInt();
        db.getLong();
        db.getLong();
        db.getLong();
        db.getLong();
        db.getLong();
    }

    /**
     * Must follow terminate, or the second loop waits for threads that never stop. Each loop
     * re-checks _error on every wake-up because failing threads call notifyAll; interrupts are
     * ignored.
     */
    public synchronized void waitToComplete() throws Throwable {
        if(_error != null) {
            throw _error;
        }
        while (_connected < _tasks.size()) {
            if(_error != null) {
                throw _error;
            }
            try {
                wait();
            } catch (Throwable e) {
                // do nothing, just loop again..
            }
        }
        // _terminated counts threads that left transmit, normally or by error.
        while (_terminated < _tasks.size()) {
            if(_error != null) {
                throw _error;
            }
            try {
                wait();
            } catch (Throwable e) {
                // do nothing, just loop again..
            }
        }
        if(_error != null) {
            throw _error;
        }
    }

}
