package arc.streams;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Writes to the stream below on a background thread. A write first waits for the one before it, so
 * a caller may fill one buffer while the other is being written, but must not touch a buffer until
 * the next write, flush or close returns. A failed background write is thrown by the next call.
 */
public class AsynchronousOutputStream extends OutputStream {

	private OutputStream _out;
	private boolean _closeOut;
	private ExecutorService _exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Asynchronous output");
			t.setDaemon(true);
			return t;
		}
	});
	private Future<?> _pending;

	/**
	 * @param closeOut whether close() also closes the stream below
	 */
	public AsynchronousOutputStream(OutputStream out, boolean closeOut) {
		_out = out;
		_closeOut = closeOut;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
		waitForPending();
		_pending = _exec.submit(new Callable<Void>() {
			public Void call() throws IOException {
				_out.write(b, off, len);
				return null;
			}
		});
	}

	public synchronized void flush() throws IOException {
		waitForPending();
		_out.flush();
	}

	public void close() throws IOException {
		close(_closeOut);
	}

	/**
	 * Waits for the last write, stops the background thread and closes the stream below if asked.
	 */
	public synchronized void close(boolean closeOut) throws IOException {
		try {
			waitForPending();
		} finally {
			_exec.shutdown();
			if (closeOut) {
				_out.close();
			}
		}
	}

	private void waitForPending() throws IOException {
		Future<?> f = _pending;
		if (f == null) {
			return;
		}
		_pending = null;
		try {
			f.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			Throwable t = e.getCause();
			throw t instanceof IOException ? (IOException) t : new IOException(t);
		}
	}
}
