/*
 * Lifecycle of a receiving server: start it, stop it, and wait until it ends.
 */
package arc.network.parallel.receive;

public interface ReceiverServer {

	void start() throws Throwable;

	void stop() throws Throwable;

	void waitUntilTerminated() throws Throwable;

}
