/*
 * Adapts an already connected Socket to NetworkConnection. Input is the socket stream behind a
 * buffer. Output is a buffer layered over a progress-monitored stream over the socket, so a
 * monitor set through setOutputProgressMonitor sees bytes only when the buffer flushes them to the
 * socket. A reader brackets its reads with beginRead and endRead, which record the reading thread
 * so that close can interrupt it. Those three methods lock the instance, so the thread and socket
 * fields change together. Pausing is not supported.
 */
package arc.network.transport.tcp;

import arc.network.transport.NetworkConnection;
import arc.streams.ProgressMonitoredOutputStream;
import arc.utils.ProgressMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TcpNetworkConnection implements NetworkConnection {
    private InetAddress _op;
    private int _port;
    /**
     * Set to null by close; beginRead treats null as a closed connection.
     */
    private Socket _s;
    private InputStream _is;
    private ProgressMonitoredOutputStream _pos;
    private OutputStream _os;

    /**
     * The thread between beginRead and endRead, or null when none is reading.
     */
    private Thread _t;

    public TcpNetworkConnection(Socket s, InetAddress op, int port)
	    throws Throwable {
	_s = s;
	_op = op;
	_port = port;
	_is = new BufferedInputStream(_s.getInputStream());
	_pos = new ProgressMonitoredOutputStream(_s.getOutputStream());
	_os = new BufferedOutputStream(_pos);
    }

    @Override
    public InputStream input() throws Throwable {
	return _is;
    }

    @Override
    public InetAddress otherPartyAddress() {
	return _op;
    }

    @Override
    public int otherPartyPort() {
	return _port;
    }

    @Override
    public OutputStream output(long size) throws Throwable {
	return _os;
    }

    @Override
    public void setOutputProgressMonitor(final ProgressMonitor pm,
	    final long total, final boolean autoMark) {
	_pos.setMonitor(pm, total, autoMark);
    }

    @Override
    public void clearOutputProgressMonitor() {
	_pos.clearOutputProgressMonitor();
    }

    @Override
    public synchronized void close() throws Throwable {
	if (_s != null) {
	    // Closing twice does nothing the second time, because of the null check above.
	    _s.close();
	    _s = null;

	    //
	    // Make sure we interrupt a reading thread
	    //
	    if (_t != null) {
		// Wakes the thread registered by beginRead, which may be blocked on the socket.
		_t.interrupt();
	    }
	}
    }

    @Override
    public boolean pause() throws Throwable {
	// This transport offers no pause, so pause, paused and resume all report false.
	return false;
    }

    @Override
    public boolean paused() {
	return false;
    }

    @Override
    public boolean resume() throws Throwable {
	return false;
    }

    @Override
    public int setWaitTimeout(int millisecs) throws Throwable {
	// Returns the old timeout so a caller can restore it afterwards.
	int pto = _s.getSoTimeout();
	_s.setSoTimeout(millisecs);
	return pto;
    }

    @Override
    public synchronized void beginRead() throws Throwable {
	if (_s == null) {
	    throw new IOException("Connection has been closed");
	}
	_t = Thread.currentThread();
    }

    @Override
    public synchronized void endRead() {
	_t = null;

	if (_s == null) {
	    System.out.println("Socket was closed");
	}
    }

    @Override
    public int setSendBufferSize(int size) throws Throwable {
	_s.setSendBufferSize(size);
	// Reports the size the socket actually uses, which may differ from the one requested.
	return _s.getSendBufferSize();
    }

    @Override
    public int setRecvBufferSize(int size) throws Throwable {
	_s.setReceiveBufferSize(size);
	return _s.getReceiveBufferSize();
    }

    @Override
    public int sendBufferSize() throws Throwable {
	try {
	    return _s.getSendBufferSize();
	} catch (SocketException se) {
	    //
	    // Size unknown
	    //
	}
	return -1;
    }

    @Override
    public int recvBufferSize() throws Throwable {
	try {
	    return _s.getReceiveBufferSize();
	} catch (SocketException se) {
	    //
	    // Size unknown
	    //
	}
	return -1;
    }
}
