package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An input stream that copies itself to an output stream, returning the bytes copied.
 */
public interface DirectCopyTo {

	long copyTo(OutputStream out) throws IOException;
}
