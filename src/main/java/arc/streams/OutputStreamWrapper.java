package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a file output stream before anything is written to it.
 */
public interface OutputStreamWrapper {

	OutputStream wrap(LongFileOutputStream out) throws IOException;
}
