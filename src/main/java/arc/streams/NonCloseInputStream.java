package arc.streams;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes reads through; close() does nothing, so the stream below stays open for its owner.
 */
public class NonCloseInputStream extends FilterInputStream {

	public NonCloseInputStream(InputStream in) {
		super(in);
	}

	public void close() {
	}
}
