package arc.network.parallel.receive;

import arc.network.parallel.buffer.DataBufferPool;
import arc.network.parallel.packet.NetworkPacketProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves one accepted connection on its own thread. Its end, normal or by a failure, is reported
 * to the listener and never thrown, and the socket is then closed.
 */
public class ReceiveSocket implements Runnable {

	private ReceiverSocketListener _listener;
	private Socket _s;
	private NetworkPacketProcessor _npp;

	public ReceiveSocket(ReceiverSocketListener listener, Socket s, DataBufferPool bp) throws IOException {
		_listener = listener;
		_s = s;
		_npp = new NetworkPacketProcessor(bp);
	}

	public synchronized void close() throws IOException {
		if (_s != null) {
			_s.close();
			_s = null;
		}
	}
	
	@Override
	public void run() {
		try {
			InputStream is = _s.getInputStream();
			OutputStream os = _s.getOutputStream();

			_npp.process(is, os, null, _listener);
			_listener.terminated(this,null);
		} catch(Throwable t) {
			// Every Throwable ends up here, including the NullPointerException when close() ran
			// before run() read _s.
			_listener.terminated(this,t);
		} finally {
			try { close(); } catch(Throwable t) { }
		}
	}

}
