package arc.file.sync;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The background thread that runs queued force requests, in order. It starts with the first
 * request; terminate() stops it, and a later request starts it again.
 */
public class FileChannelForceRequestQueue {

    private static BlockingQueue<Runnable> _requests;
    private static Thread _thread;

    static synchronized void add(Runnable request) {
        if (_thread == null) {
            final BlockingQueue<Runnable> requests = new LinkedBlockingQueue<Runnable>();
            _requests = requests;
            _thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            requests.take().run();
                        }
                    } catch (InterruptedException e) {
                        // Terminated.
                    }
                }
            }, "File Channel Force");
            _thread.setDaemon(true);
            _thread.start();
        }
        _requests.add(request);
    }

    /**
     * Stop the thread. Requests still queued are not run.
     */
    public static synchronized void terminate() {
        if (_thread != null) {
            _thread.interrupt();
            _thread = null;
            _requests = null;
        }
    }
}
