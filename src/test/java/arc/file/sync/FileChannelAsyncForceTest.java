package arc.file.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import arc.io.IoInstrumentation;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChannelAsyncForceTest {

    @TempDir
    File dir;

    @Test
    void syncWaitsForTheQueuedForcesAndCountsThem() throws Throwable {
        AtomicInteger begun = new AtomicInteger();
        AtomicInteger ended = new AtomicInteger();
        IoInstrumentation ioi = new IoInstrumentation() {
            public void beginForceToStorage() {
                begun.incrementAndGet();
            }

            public void endForceToStorage(long nanos) {
                ended.incrementAndGet();
            }
        };
        try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "f"), "rw")) {
            FileChannel fc = raf.getChannel();
            FileChannelAsyncForce af = new FileChannelAsyncForce(fc, 0L, false, null);
            fc.write(ByteBuffer.wrap(new byte[100]), 0);
            af.enqueue();
            af.enqueue();
            assertEquals(3, af.sync());

            // A force is queued each time 100 bytes have been written since the last one.
            af = new FileChannelAsyncForce(fc, 100L, true, ioi);
            for (int i = 0; i < 5; i++) {
                af.wrote(50);
            }
            assertEquals(3, af.sync());
            assertEquals(3, begun.get());
            assertEquals(3, ended.get());

            // After terminate, a new request starts the thread again.
            FileChannelForceRequestQueue.terminate();
            af.enqueue();
            assertEquals(5, af.sync());
        } finally {
            FileChannelForceRequestQueue.terminate();
        }
    }
}
