package arc.network.parallel.receive;

import arc.io.NetworkDataBuffer;
import arc.network.parallel.buffer.DataBufferPool;
import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.packet.NetworkPacketReceiver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Accept loop for one server socket. Each connection gets its own thread, and stream callbacks are
 * forwarded to the server.
 */
public class ReceiverSocketListener implements Runnable, NetworkPacketReceiver {

	private ReceiverSocketServer _r;
	private ServerSocket _ss;
	private int _port;
	private List<ReceiveSocket> _rss;
	private DataBufferPool _bp;

	public ReceiverSocketListener(ReceiverSocketServer r, ServerSocket ss, int port, DataBufferPool bp) {
		_r = r;
		_ss = ss;
		_port = port;
		_rss = new ArrayList<>();
		_bp = bp;
	}
	
	/**
	 * Closing the socket makes the blocked accept() throw, which ends run(); the accepted
	 * connections are closed too. Errors while closing are ignored.
	 */
	public synchronized void stop() {
		try {
			if (_ss.isClosed()) { 
				return;
			}
		   _ss.close();
		} catch (Throwable e) { }
		for (ReceiveSocket rs : _rss) {
			try { rs.close(); } catch(Throwable t) { }
		}
		_rss = null;
	}

	/**
	 * When _rss is null, this returns false and the caller closes the connection instead of
	 * starting it.
	 */
	private synchronized boolean add(ReceiveSocket rs) {
		if (_rss == null) {
			return false;
		}
		_rss.add(rs);
		return true;
	}
	

	@Override
	public void run() {
		// Runs on this accept thread, before the first accept().
		_r.started();

		boolean running = true;
		while(running) {
			try {
				Socket s = _ss.accept();

				ReceiveSocket rs = new ReceiveSocket(this,s,_bp);
				if (add(rs) == false) {
					try { rs.close(); }catch(Throwable t) { }
				} else {
					Thread t = new Thread(rs,"Parallel Network Channel [port=" + _port + "]");
					t.start();
				}
		    } catch(SocketException se) {
		    	// Closing the server socket (see stop()) ends the accept loop.
		    	if (_ss.isClosed()) {
		    		running = false;
		    	}
		    } catch(Throwable t) {
		    	// Any other error is printed and the loop keeps accepting. A SocketException while
		    	// the socket is still open also continues.
		    	t.printStackTrace();
		    } 

		}

	}

	/**
	 * Called as a connection ends, with its failure or null; the connection is forgotten.
	 */
	public synchronized void terminated(ReceiveSocket rs, Throwable t) {
		if (_rss != null) {
			_rss.remove(rs);
		}
	}

	@Override
	public void receive(long streamId, NetworkPacket p) throws IOException {
		_r.receive(streamId,p);		
	}

	@Override
	public long openStream(NetworkDataBuffer  db) throws IOException {
		return _r.openStream(db);
	}

	@Override
	public void close(long streamId) throws IOException {
		_r.close(streamId);
	}
}
