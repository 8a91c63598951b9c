package arc.streams;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A registry of the file streams that are open, for tracking leaks: open() records a stream and
 * gives its id, close() removes it.
 */
public class StreamMonitor {

	private static final AtomicLong _nextId = new AtomicLong();
	private static final Map<Long, String> _open = new ConcurrentHashMap<>();

	public static long open(Object stream, File f) {
		long id = _nextId.incrementAndGet();
		_open.put(id, stream.getClass().getName() + ": " + f);
		return id;
	}

	public static void close(long id, Object stream, File f) {
		_open.remove(id);
	}
}
