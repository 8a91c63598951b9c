package arc.streams;

/**
 * A stream whose reads block when no data has arrived yet.
 */
public interface IsBlockingStream {

	boolean hasDataAvailable();
}
