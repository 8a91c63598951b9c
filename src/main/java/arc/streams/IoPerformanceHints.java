package arc.streams;

/**
 * Tuning hints of a storage device for copies: the block multiple to read and write in, the
 * largest single IO, and whether large copies are written asynchronously (double buffered) and
 * above which size. A threshold of -1 means none of its own.
 */
public class IoPerformanceHints {

	public boolean asyncIO = false;
	public long doubleBufferThreshold = -1;
	public long preferredIoMultiple = 512;
	public long maxIoSize = Long.MAX_VALUE;

	public boolean haveDoubleBufferedThreshold() {
		return doubleBufferThreshold != -1;
	}
}
