package arc.file.sync;

import arc.io.IoInstrumentation;
import arc.utils.FileUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;

/**
 * Forces a file channel to storage in the background, through the FileChannelForceRequestQueue.
 */
public class FileChannelAsyncForce {

    private FileChannel _fc;
    private long _autoForceAfter;
    private boolean _metadata;
    private IoInstrumentation _ioi;
    private long _written;
    private int _pending;
    private long _issued;
    private IOException _error;

    /**
     * @param autoForceAfter Used by wrote(): when positive, a force is queued each time that many
     *                       bytes have been written since the last; otherwise whenever no force is
     *                       pending.
     * @param metadata       Whether the file's metadata is forced too (fsync rather than fdatasync).
     * @param ioi            Told about each force. May be null.
     */
    public FileChannelAsyncForce(FileChannel fc, long autoForceAfter, boolean metadata, IoInstrumentation ioi) {
        _fc = fc;
        _autoForceAfter = autoForceAfter;
        _metadata = metadata;
        _ioi = ioi;
    }

    /**
     * Queue a force.
     */
    public synchronized void enqueue() {
        _pending++;
        _issued++;
        _written = 0;
        FileChannelForceRequestQueue.add(new Runnable() {
            public void run() {
                IOException error = null;
                try {
                    FileUtil.forceToStorage(_fc, _metadata, _ioi);
                } catch (IOException e) {
                    error = e;
                }
                synchronized (FileChannelAsyncForce.this) {
                    if (_error == null) _error = error;
                    _pending--;
                    FileChannelAsyncForce.this.notifyAll();
                }
            }
        });
    }

    /**
     * Tell that bytes were written to the channel, which may queue a force.
     */
    public synchronized void wrote(long len) {
        _written += len;
        if (_autoForceAfter > 0 ? _written >= _autoForceAfter : _pending == 0) {
            enqueue();
        }
    }

    /**
     * Wait for the queued forces, then force once more.
     *
     * @return The number of forces issued, the last one included.
     * @throws IOException If any force failed.
     */
    public long sync() throws IOException {
        synchronized (this) {
            while (_pending > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted waiting for forces to storage");
                }
            }
            if (_error != null) throw _error;
            _issued++;
        }
        FileUtil.forceToStorage(_fc, _metadata, _ioi);
        return _issued;
    }
}
