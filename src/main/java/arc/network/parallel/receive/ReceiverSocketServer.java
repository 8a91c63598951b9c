/*
 * Opens a plain or TLS server socket and runs a listener thread on it. The listener accepts
 * connections and forwards their stream openings, packets and closes back here, and this class
 * passes them on unchanged to the receiver given at construction. The buffer pool is built once
 * from the configuration and handed to the listener for every connection. stop() clears the
 * listener and wakes any waiter, which is how waitUntilTerminated() learns that the server has
 * ended.
 */
package arc.network.parallel.receive;

import arc.io.NetworkDataBuffer;
import arc.network.parallel.NetworkConfiguration;
import arc.network.parallel.buffer.DataBufferPool;
import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.packet.NetworkPacketReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class ReceiverSocketServer implements ReceiverServer, NetworkPacketReceiver {

	public static final int DEFAULT_BACKLOG = 50;
	
	private InetAddress _ia;
	private int _port;
	private int _backlog;
	private SSLContext _sslCtx;
	private ReceiverSocketListener _rsh;
	private NetworkPacketReceiver _npr;
	private DataBufferPool _bp;
	
	public ReceiverSocketServer(InetAddress ia, int port, int backlog, SSLContext sslCtx, NetworkConfiguration cfg, NetworkPacketReceiver r) {
		_ia = ia;
		_port = port;
		_backlog = backlog;
		_sslCtx = sslCtx;
		_npr = r;
		_bp = new DataBufferPool(cfg.bufferSize(),cfg.maxNbBuffers());
	}
	
	@Override
	public void start() throws IOException {
		
		int backlog = _backlog;
		if (backlog == -1) {
			backlog = DEFAULT_BACKLOG;
		}
		
		ServerSocket socket;
		
		if (_sslCtx == null) {
			// A null address binds to all local interfaces.
			if (_ia == null) {
				socket = new ServerSocket(_port,backlog);
			} else {
				socket = new ServerSocket(_port,backlog,_ia);
			}
		} else {
	    	SSLServerSocketFactory sslFact = _sslCtx.getServerSocketFactory();
	    	
	        SSLServerSocket sslsock = null;
	        if (_ia == null) {
	        	sslsock = (SSLServerSocket)sslFact.createServerSocket(_port,DEFAULT_BACKLOG);
	        } else {
	        	sslsock = (SSLServerSocket)sslFact.createServerSocket(_port,DEFAULT_BACKLOG,_ia);	
	        }
	        socket = sslsock;
		}
		
	    socket.setReuseAddress(true);
	    
	    _rsh = new ReceiverSocketListener(this,socket,_port,_bp);
	    
	    
		Thread t = new Thread(_rsh,"Parallel Network [port=" + _port + "]");
		t.start();
		
	}
	

	/**
	 * Hook run on the listener thread when it starts, before its first accept; it is empty here so
	 * that subclasses may override it.
	 */
	protected void started() {
		
	}
	
	@Override
	public synchronized void stop() {
		if (_rsh == null) {
			return;
		}
		_rsh.stop();
		_rsh = null;
		notifyAll();
	}

	@Override
	public void receive(long streamId, NetworkPacket p) throws IOException {
		_npr.receive(streamId, p);
	}

	@Override
	public long openStream(NetworkDataBuffer  db) throws IOException {
		return _npr.openStream(db);
	}

	@Override
	public void close(long streamId) throws IOException {
		_npr.close(streamId);
	}

	@Override
	public synchronized void waitUntilTerminated() throws Throwable {
		// Returns at once if start() was never called or stop() already ran; interrupts are
		// swallowed, so only stop() ends the wait.
		while(_rsh != null) {
			try {
				wait();
			} catch(Throwable t) { }			
		}		
	}
	
}
