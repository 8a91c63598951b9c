package arc.network.parallel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One open connection of a parallel channel.
 */
public interface NetworkConnection {

	InputStream input() throws IOException;

	OutputStream output() throws IOException;

	void close() throws IOException;
}
