package arc.streams;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Gathers the bytes written and gives them back as a UTF-8 string.
 */
public class StringOutputStream extends ByteArrayOutputStream {

	public StringOutputStream(int initialSize) {
		super(initialSize);
	}

	public String value() {
		return toString(StandardCharsets.UTF_8);
	}
}
