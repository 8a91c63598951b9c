package arc.streams;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A data input stream (big-endian primitives) over another stream.
 */
public class LongDataInputStream extends DataInputStream {

	public LongDataInputStream(InputStream in) {
		super(in);
	}
}
