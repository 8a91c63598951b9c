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

        byte[] b = free(size).poll();
        return b == null ? new byte[size] : b;
    }

    public static void deallocate(byte[] b) {

        free(b.length).add(b);
    }

    private static Queue<byte[]> free(int size) {

        Queue<byte[]> q = _free.get(size);
        if (q == null) {
            _free.putIfAbsent(size, new ConcurrentLinkedQueue<byte[]>());
            q = _free.get(size);
        }
        return q;
    }
}
