package arc.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * An output stream that fills itself from an input stream, returning the bytes copied.
 */
public interface DirectCopyFrom {

	long copyFrom(InputStream in) throws IOException;
}
