package arc.lock;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot gate: those waiting on it are released together when it opens, and it stays open.
 */
public class Gate {

    private CountDownLatch _latch = new CountDownLatch(1);

    public void open() {
        _latch.countDown();
    }

    public void waitUntilOpen() throws InterruptedException {
        _latch.await();
    }
}
