package arc.io;

import arc.lock.Gate;

/**
 * One of a group of concurrent tasks: it prepares its endpoint, reports ready, writes when the
 * write gate opens, then reads when the read gate opens, and always discards the endpoint. A
 * failure opens both gates, so that the other tasks finish, and is thrown to whoever waits on this
 * task.
 */
class IoPerformanceTask implements Runnable {

    private static final int READY = 1;
    private static final int WRITTEN = 2;
    private static final int READ = 3;

    private IoPerformance.EndPoint _ep;
    private long _size;
    private boolean _sync;
    private Gate _writeGate;
    private Gate _readGate;
    private int _state;
    private Throwable _error;

    IoPerformanceTask(IoPerformance.EndPoint ep, long size, boolean sync, Gate writeGate, Gate readGate) {
        _ep = ep;
        _size = size;
        _sync = sync;
        _writeGate = writeGate;
        _readGate = readGate;
    }

    public void run() {
        try {
            _ep.prepareToWrite(0, _size, _sync);
            setState(READY);
            _writeGate.waitUntilOpen();
            _ep.write(0, _size);
            setState(WRITTEN);
            _readGate.waitUntilOpen();
            _ep.prepareToRead(0, _size);
            _ep.read(0, _size);
        } catch (Throwable t) {
            fail(t);
        } finally {
            try {
                _ep.discard();
            } catch (Throwable t) {
                fail(t);
            }
            // Complete once the endpoint is gone; a failure above is thrown to the waiter instead.
            setState(READ);
        }
    }

    private void fail(Throwable t) {
        synchronized (this) {
            if (_error == null) _error = t;
            notifyAll();
        }
        _writeGate.open();
        _readGate.open();
    }

    private synchronized void setState(int state) {
        _state = state;
        notifyAll();
    }

    private synchronized void waitUntil(int state) throws Throwable {
        while (_state < state && _error == null) {
            wait();
        }
        if (_error != null) {
            throw new Exception("I/O performance task failed: " + _error, _error);
        }
    }

    void waitUntilReady() throws Throwable {
        waitUntil(READY);
    }

    void waitUntilCompleteWriting() throws Throwable {
        waitUntil(WRITTEN);
    }

    void waitUntilCompleteReading() throws Throwable {
        waitUntil(READ);
    }
}
