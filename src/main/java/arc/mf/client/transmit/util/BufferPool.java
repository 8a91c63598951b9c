package arc.mf.client.transmit.util;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Content buffers for transmission, reused by size: a buffer handed back with deallocate is
 * given out again by the next allocate of its size.
 */
public class BufferPool {

    private static final Map<Integer, Queue<byte[]>> _free = new ConcurrentHashMap<Integer, Queue<byte[]>>();

    public static byte[] allocate(int size) {

        byte[] b = _free.computeIfAbsent(size, s -> new ConcurrentLinkedQueue<byte[]>()).poll();
        return b == null ? new byte[size] : b;
    }

    public static void deallocate(byte[] b) {

        _free.computeIfAbsent(b.length, s -> new ConcurrentLinkedQueue<byte[]>()).add(b);
    }
}
