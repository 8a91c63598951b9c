package arc.utils;

/**
 * Receives the progress of a transfer in bytes.
 */
public interface ProgressMonitor {

	/**
	 * @param done  bytes transferred so far.
	 * @param total bytes expected, or -1 if unknown.
	 */
	void update(long done, long total);

}
